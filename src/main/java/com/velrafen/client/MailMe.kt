/*
 * Loads the mail account profile from the mail base URL on the IO dispatcher. The token goes in an
 * Authorization header, not the query, and toMailProfile maps the reply.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMailProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * GET /api/v1/me — профиль почтового аккаунта по mailBaseUrl, авторизация Bearer-токеном.
 */
suspend fun mailMeBlock(mailBaseUrl: String, token: String): MailProfile = withContext(Dispatchers.IO) {
    val url = ApiClient.canonicalBase(mailBaseUrl).toHttpUrl().newBuilder()
        .addPathSegments("api/v1/me")
        .build()

    val request = Request.Builder()
        .url(url)
        .get()
        .header("Authorization", "Bearer $token")
        .build()

    ApiClient.execute(request).toMailProfile()
}
