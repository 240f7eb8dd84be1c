/*
 * Reports an ad reward to api/app/ads/claim as a JSON POST of key, provider, reward id and device
 * id, then returns the reply's message.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Claims an ad reward; returns the server message. */
suspend fun ApiClient.claimAdRewardBlock(
    key: String,
    provider: String,
    rewardId: String,
    deviceId: String,
    baseUrl: String,
): String = withContext(Dispatchers.IO) {
    val json = JSONObject().apply {
        put("key", key)
        put("provider", provider)
        // The JSON fields use snake_case names, unlike the camelCase parameters they come from.
        put("reward_id", rewardId)
        put("device_id", deviceId)
    }
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("ads").addPathSegment("claim")
        .build()
    val req = Request.Builder().url(url).post(json.toString().toRequestBody(ApiClient.jsonType)).build()
    // A missing message falls back to a fixed text, so the result is empty only when the server
    // sends an empty message.
    ApiClient.execute(req).optString("message", "Награда начислена")
}
