package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Redeem a promo code via POST /api/app/marketing/promo (auth: key).
 * Returns the server message and the marketing info from the response, if any.
 */
suspend fun ApiClient.redeemPromoBlock(key: String, code: String, baseUrl: String): Pair<String, MarketingInfo?> =
    withContext(Dispatchers.IO) {
        // The code is trimmed; the key is sent unchanged.
        val body = JSONObject().put("key", key).put("code", code.trim())
        val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("marketing")
            .addPathSegment("promo").build()
        val json = ApiClient.execute(
            Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build()
        )
        // The default is used only when "message" is absent; an empty message is returned as is.
        val msg = json.optString("message", "Промокод применён")
        // Null when "marketing" is missing or is not an object.
        val marketing = json.optJSONObject("marketing")?.toMarketingInfo()
        msg to marketing
    }
