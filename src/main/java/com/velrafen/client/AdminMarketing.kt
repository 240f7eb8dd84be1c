/*
 * Loads the marketing admin state with a GET to api/app/admin/marketing, sending the key in the
 * query string, and converts the JSON reply with toMarketingAdmin.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMarketingAdmin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * adminMarketingSaveBlock POSTs to this same path, and it sends the key in the body instead of the
 * URL.
 */
suspend fun adminMarketingBlock(baseUrl: String, key: String): MarketingAdmin = withContext(Dispatchers.IO) {
    ApiClient.execute(
        Request.Builder().url(
            ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
                .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
                .addPathSegment("marketing")
                .addQueryParameter("key", key)
                .build()
        ).get().build()
    ).toMarketingAdmin()
}
