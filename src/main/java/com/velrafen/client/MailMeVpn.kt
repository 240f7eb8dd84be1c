/*
 * Requests the profile through the api/mail/me route of the given base URL, with key and token as
 * query parameters. It maps the reply with the same toMailProfile that mailMeBlock uses.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMailProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * GET /api/mail/me?key=…&token=… — профиль/баланс/тариф почтового аккаунта.
 */
suspend fun mailMeVpnBlock(baseUrl: String, key: String, token: String): MailProfile = withContext(Dispatchers.IO) {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("me")
        .addQueryParameter("key", key)
        .addQueryParameter("token", token)
        .build()

    val request = Request.Builder().url(url).get().build()
    ApiClient.execute(request).toMailProfile()
}
