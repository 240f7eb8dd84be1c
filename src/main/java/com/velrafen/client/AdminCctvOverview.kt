/*
 * Fetches the CCTV admin overview by GET from api/app/admin/cctv/overview with the key as a query
 * parameter, then converts the whole reply object with toCctvAdminOverview.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toCctvAdminOverview
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal suspend fun adminCctvOverviewBlock(baseUrl: String, key: String): CctvAdminOverview {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin").addPathSegment("cctv")
        .addPathSegment("overview")
        .addQueryParameter("key", key)
        .build()
    return ApiClient.execute(Request.Builder().url(url).get().build()).toCctvAdminOverview()
}
