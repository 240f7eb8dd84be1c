/*
 * Fetches a mail session by GET, putting the access key in the query of api/mail/sso under the
 * canonical base and turning the JSON reply into a MailSession.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMailSession
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** GET /api/mail/sso */
@Suppress("unused")
internal suspend fun mailSsoBlock(baseUrl: String, key: String): MailSession {
    // The key is a query parameter, which addQueryParameter percent-encodes.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("sso")
        .addQueryParameter("key", key)
        .build()
    val req = Request.Builder().url(url).get().build()
    // Nothing here catches errors from execute, so they reach the caller.
    return ApiClient.execute(req).toMailSession()
}
