/*
 * Sends a broadcast by posting the key with the trimmed title and body to api/app/admin/broadcast,
 * then returns the reply's message or a fixed fallback text.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Send a broadcast with the given title and body. */
internal suspend fun adminBroadcastBlock(key: String, title: String, body: String, baseUrl: String): String {
    // Only the title and body are trimmed; the key is sent exactly as given.
    val payload = JSONObject()
        .put("key", key)
        .put("title", title.trim())
        .put("body", body.trim())
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("broadcast")
        .build()
    val json = ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build()
    )
    return json.optString("message", "Отправлено")
}
