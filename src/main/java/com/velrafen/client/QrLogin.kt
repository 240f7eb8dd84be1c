/*
 * Trades a QR token and the device id for a key by posting to api/app/qr/login on the given base
 * only, with no failover. The key from the reply is returned.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** /api/app/qr/login */
suspend fun ApiClient.qrLoginBlock(token: String, deviceId: String, baseUrl: String): String = withContext(Dispatchers.IO) {
    // Trimming drops surrounding whitespace from the token before it is sent.
    val body = JSONObject().put("token", token.trim()).put("device_id", deviceId)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("qr")
        .addPathSegment("login").build()
    val json = ApiClient.execute(
        okhttp3.Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build()
    )
    // An absent or blank key raises ApiException instead of returning an empty string.
    json.optString("key", "").ifBlank { throw ApiException("Сервер не вернул ключ") }
}
