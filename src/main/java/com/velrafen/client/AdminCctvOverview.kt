package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * The key goes in the query string, and parsing of the whole response is left to
 * ApiClient.toCctvAdminOverview.
 */
internal suspend fun adminCctvOverview(baseUrl: String, key: String): CctvAdminOverview {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin").addPathSegment("cctv")
        .addPathSegment("overview")
        .addQueryParameter("key", key)
        .build()
    return ApiClient.toCctvAdminOverview(ApiClient.execute(Request.Builder().url(url).get().build()))
}
