/*
 * Posts a key and code to the admin unlock endpoint on the IO dispatcher and reports whether the
 * reply grants admin.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun ApiClient.unlockAdminBlock(key: String, code: String, baseUrl: String): Boolean = withContext(Dispatchers.IO) {
    val body = JSONObject().put("key", key).put("code", code)
    // Segments are appended after the canonical base's own path.
    val url = canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin").addPathSegment("unlock")
        .build()
    val json = execute(Request.Builder().url(url).post(body.toString().toRequestBody(jsonType)).build())
    // A missing admin field counts as false rather than an error.
    json.optBoolean("admin", false)
}
