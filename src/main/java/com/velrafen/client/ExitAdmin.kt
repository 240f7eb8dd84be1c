/*
 * Posts the key as JSON to api/app/admin/exit and reports success from the reply's ok flag.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Leaves admin mode for the given key. */
suspend fun ApiClient.exitAdminBlock(key: String, baseUrl: String): Boolean = withContext(Dispatchers.IO) {
    val json = JSONObject().apply { put("key", key) }
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin").addPathSegment("exit")
        .build()
    val req = Request.Builder().url(url).post(json.toString().toRequestBody(ApiClient.jsonType)).build()
    // A reply without ok reads as false, so the call fails unless the server explicitly confirms.
    ApiClient.execute(req).optBoolean("ok", false)
}
