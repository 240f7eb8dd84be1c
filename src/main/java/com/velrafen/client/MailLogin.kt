/*
 * Builds a JSON login body, resolves the api/v1/login path under the canonical mail base URL and
 * posts it on the IO dispatcher. The parsed reply becomes a MailSession through toMailSession.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMailSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST /api/v1/login — вход почтового аккаунта по mailBaseUrl.
 */
suspend fun mailLoginBlock(email: String, password: String, mailBaseUrl: String): MailSession = withContext(Dispatchers.IO) {
    // Only the email is trimmed. The password is sent exactly as typed, so leading or trailing
    // spaces stay part of it.
    val payload = JSONObject()
        .put("email", email.trim())
        .put("password", password)

    val url = ApiClient.canonicalBase(mailBaseUrl).toHttpUrl().newBuilder()
        .addPathSegments("api/v1/login")
        .build()

    val request = Request.Builder()
        .url(url)
        .post(payload.toString().toRequestBody(ApiClient.jsonType))
        .build()

    ApiClient.execute(request).toMailSession()
}
