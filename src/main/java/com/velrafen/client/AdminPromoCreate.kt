/*
 * Creates a promo code with a JSON POST to api/app/admin/promo and returns the server message
 * together with the marketing admin state read from the same reply.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMarketingAdmin
import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The code is trimmed before sending, so " SPRING " goes out as "SPRING". The amount, maxUses and
 * days values are sent as given under amount, max_uses and days.
 */
suspend fun adminPromoCreateBlock(
    key: String,
    code: String,
    amount: Double,
    maxUses: Int,
    days: Int,
    baseUrl: String
): Pair<String, MarketingAdmin> = withContext(Dispatchers.IO) {
    val result = ApiClient.execute(
        Request.Builder().url(
            ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
                .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
                .addPathSegment("promo")
                .build()
        ).post(
            org.json.JSONObject()
                .put("key", key)
                .put("code", code.trim())
                .put("amount", amount)
                .put("max_uses", maxUses)
                .put("days", days)
                .toString()
                .toRequestBody(ApiClient.jsonType)
        ).build()
    )
    // The whole reply, not a nested object, goes to toMarketingAdmin, and the message falls back
    // to a default text when it is absent.
    result.optString("message", "Промокод создан") to result.toMarketingAdmin()
}
