/*
 * Fetches marketing information for the given key from api/app/marketing and passes the whole JSON
 * reply to toMarketingInfo.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMarketingInfo
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun CoroutineScope.getMarketingBlock(baseUrl: String, key: String): MarketingInfo {
    // The key travels as a query parameter.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("marketing")
        .addQueryParameter("key", key)
        .build()
    val json = ApiClient.execute(Request.Builder().url(url).get().build())
    return json.toMarketingInfo()
}
