/*
 * Sends the trimmed referral code and the key as a JSON POST to api/app/marketing/referral on the
 * IO dispatcher, then pairs the reply's message with its optional marketing object.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Applies a referral code; returns the server message and the updated marketing info, if any. */
suspend fun ApiClient.applyReferralCodeBlock(
    key: String,
    code: String,
    baseUrl: String,
): Pair<String, MarketingInfo?> = withContext(Dispatchers.IO) {
    val json = JSONObject().apply {
        put("key", key)
        // Only the code is trimmed, so " AB12 " goes out as "AB12" while the key is sent
        // unchanged.
        put("code", code.trim())
    }
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("marketing").addPathSegment("referral")
        .build()
    val req = Request.Builder().url(url).post(json.toString().toRequestBody(ApiClient.jsonType)).build()
    val body = ApiClient.execute(req)
    val message = body.optString("message", "Код принят")
    val marketingJson = body.optJSONObject("marketing")
    // With no marketing object in the reply, the second part of the pair is null.
    message to marketingJson?.toMarketingInfo()
}
