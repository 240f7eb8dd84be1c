/*
 * Posts key, service code and comment, untrimmed, to the services request endpoint and returns the
 * server's message text.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun requestServiceBlock(
    key: String,
    code: String,
    comment: String,
    baseUrl: String = ApiClient.DEFAULT_BASE_URL,
): String = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("key", key)
        .put("service_code", code)
        .put("comment", comment)
    // Each segment is appended after the canonical base path, giving .../api/app/services/request.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("services")
        .addPathSegment("request")
        .build()
    val json = ApiClient.execute(
        Request.Builder().url(url)
            .post(payload.toString().toRequestBody(ApiClient.jsonType)).build(),
    )
    // The fallback applies only when message is absent, so an empty string is returned as is.
    json.optString("message", "Запрос отправлен")
}
