package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Requests an Auth Code for [phone]. Returns the server's human-readable
 * confirmation, or a default one when the server sends none.
 */
suspend fun requestAuthCodeBlock(phone: String, baseUrl: String = ApiClient.DEFAULT_BASE_URL): String = withContext(Dispatchers.IO) {
    // Only the phone is trimmed, so surrounding spaces never reach the server.
    val payload = JSONObject().put("phone", phone.trim())
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("auth")
        .addPathSegment("request")
        .build()
    val json = ApiClient.execute(
        Request.Builder().url(url)
            .post(payload.toString().toRequestBody(ApiClient.jsonType)).build(),
    )
    // ifBlank also replaces an empty or whitespace-only message with the default, whereas the
    // other calls here fall back only when the field is missing.
    json.optString("message", "").ifBlank { "Код отправлен" }
}
