/*
 * Asks the server for the caller's address as the server sees it, returning ip first and host
 * second.
 */
package com.velrafen.client

import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun CoroutineScope.getMyIpBlock(baseUrl: String): Pair<String, String> {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("myip")
        .build()
    val json = ApiClient.execute(Request.Builder().url(url).get().build())
    // Absent fields come back as empty strings, so an empty ip means the server sent none.
    return json.optString("ip", "") to json.optString("host", "")
}
