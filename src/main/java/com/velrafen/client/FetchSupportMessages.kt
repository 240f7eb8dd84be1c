/*
 * Fetches support chat messages from api/app/support for the given key, sending after as a query
 * parameter, and converts the reply's messages array, which may be missing, with ApiClient's
 * toMessages.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMessages
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal suspend fun getSupportBlock(baseUrl: String, key: String, after: Long): List<SupportMessage> {
    val canon = ApiClient.canonicalBase(baseUrl)
    val url = canon.toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("support")
        .addQueryParameter("key", key)
        .addQueryParameter("after", after.toString())
        .build()
    val body = ApiClient.execute(Request.Builder().url(url).get().build())
    return body.optJSONArray("messages").toMessages()
}
