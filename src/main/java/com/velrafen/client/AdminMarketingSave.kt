/*
 * Saves marketing settings by POSTing them as JSON to the api/app/admin/marketing path that
 * adminMarketingBlock reads, and returns the updated state parsed from the reply by
 * toMarketingAdmin.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMarketingAdmin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * The key is added to the body under "key" and replaces any key field already in settings; baseUrl
 * comes last here, unlike in adminMarketingBlock.
 */
suspend fun adminMarketingSaveBlock(settings: JSONObject, key: String, baseUrl: String): MarketingAdmin = withContext(Dispatchers.IO) {
    ApiClient.execute(
        Request.Builder().url(
            ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
                .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
                .addPathSegment("marketing")
                .build()
        // The settings are copied so the caller's object is left unchanged.
        ).post(org.json.JSONObject(settings.toString()).put("key", key).toString().toRequestBody(ApiClient.jsonType)).build()
    ).toMarketingAdmin()
}
