package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** GET /api/mail/sso */
@Suppress("unused")
private suspend fun mailSsoRequest(baseUrl: String, key: String): MailSession {
    // The key is a query parameter, which addQueryParameter percent-encodes.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("sso")
        .addQueryParameter("key", key)
        .build()
    val req = Request.Builder().url(url).get().build()
    return ApiClient.toMailSession(ApiClient.execute(req))
}
