/*
 * Requests a CCTV single sign-on link with a GET to api/app/cctv/sso carrying key and next as
 * query parameters.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** Requests a CCTV single sign-on URL; empty when the server returns none. */
suspend fun ApiClient.cctvSsoBlock(baseUrl: String, key: String, next: String): String = withContext(Dispatchers.IO) {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("cctv").addPathSegment("sso")
        .addQueryParameter("key", key)
        .addQueryParameter("next", next)
        .build()
    val req = Request.Builder().url(url).get().build()
    ApiClient.execute(req).optString("url", "")
}
