/*
 * Posts a support message with the user's key to the support endpoint and returns the id the
 * server assigns.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun sendSupportBlock(key: String, body: String, baseUrl: String = ApiClient.DEFAULT_BASE_URL): Long = withContext(Dispatchers.IO) {
    val payload = JSONObject().put("key", key).put("body", body)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("support")
        .build()
    val json = ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build(),
    )
    // optLong yields 0 when id is absent, so callers cannot tell a missing id from an id of 0.
    json.optLong("id")
}
