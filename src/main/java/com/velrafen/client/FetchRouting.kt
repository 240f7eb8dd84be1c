/*
 * Fetches routing information for a key from api/app/routing and converts it with toRouting.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toRouting
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun CoroutineScope.getRoutingBlock(baseUrl: String, key: String): RoutingInfo {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("routing")
        .addQueryParameter("key", key)
        .build()
    val json = ApiClient.execute(Request.Builder().url(url).get().build())
    // toRouting gets both the parsed object and the same response turned back into text.
    return json.toRouting(json.toString())
}
