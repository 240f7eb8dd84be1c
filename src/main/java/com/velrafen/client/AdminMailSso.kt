/*
 * Requests a link from the admin mail_sso endpoint with a GET whose key and next values go in the
 * query string, where OkHttp encodes them.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * If the reply has no url field, an empty string is returned instead of an error.
 */
suspend fun adminMailSsoBlock(baseUrl: String, key: String, next: String): String = withContext(Dispatchers.IO) {
    ApiClient.execute(
        Request.Builder().url(
            ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
                .addPathSegment("api").addPathSegment("app").addPathSegment("admin").addPathSegment("mail_sso")
                .addQueryParameter("key", key).addQueryParameter("next", next).build()
        ).get().build()
    ).optString("url", "")
}
