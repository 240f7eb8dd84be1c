/*
 * Requests a single-sign-on link for the CCTV panel. It sends key and next as query parameters on
 * a GET and keeps only the url field of the reply.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

// SSO-ссылка в CCTV: GET /api/app/admin/cctv/sso?key=&next= → url.
suspend fun adminCctvSsoBlock(baseUrl: String, key: String, next: String): String = withContext(Dispatchers.IO) {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin").addPathSegment("cctv")
        .addPathSegment("sso")
        .addQueryParameter("key", key).addQueryParameter("next", next).build()
    // If the reply has no url field, the function returns an empty string rather than null, so
    // callers should test for blank.
    ApiClient.execute(Request.Builder().url(url).get().build()).optString("url", "")
}
