/*
 * Posts a phone number, code and device id to the auth verify endpoint on the IO dispatcher and
 * returns the key from the reply.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun ApiClient.verifyAuthCodeBlock(phone: String, code: String, deviceId: String, baseUrl: String): String =
    withContext(Dispatchers.IO) {
        // Phone and code are trimmed; the device id goes as given.
        val body = JSONObject()
            .put("phone", phone.trim())
            .put("code", code.trim())
            .put("device_id", deviceId)
            .put("platform", "android")
        val url = canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("auth").addPathSegment("verify")
            .build()
        val json = execute(Request.Builder().url(url).post(body.toString().toRequestBody(jsonType)).build())
        // An absent or blank key throws ApiException rather than returning an empty string.
        json.optString("key", "").ifBlank { throw ApiException("Сервер не вернул ключ") }
    }
