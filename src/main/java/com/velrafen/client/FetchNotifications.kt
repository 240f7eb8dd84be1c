/*
 * Polls for push messages past the given after value and turns each one into a PushMessage.
 */
package com.velrafen.client

import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray

suspend fun CoroutineScope.getNotificationsBlock(baseUrl: String, key: String, after: Long): List<PushMessage> {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("notifications")
        .addQueryParameter("key", key)
        .addQueryParameter("after", after.toString())
        .build()
    // A reply without a messages array counts as empty and yields an empty list.
    val arr = ApiClient.execute(Request.Builder().url(url).get().build()).optJSONArray("messages") ?: JSONArray()
    // Entries that are not objects are skipped. Missing fields give id 0 and an empty title or
    // body.
    return (0 until arr.length()).mapNotNull { i ->
        runCatching {
            val o = arr.getJSONObject(i)
            PushMessage(id = o.optLong("id"), title = o.optString("title"), body = o.optString("body"))
        }.getOrNull()
    }
}
