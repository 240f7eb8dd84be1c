/*
 * Saves a bypass entry by posting the key, trimmed package name, enabled flag and trimmed label to
 * api/app/admin/bypass, then returns the reply's message or a fixed fallback text.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Save a bypass entry with its enabled flag and label. */
internal suspend fun adminBypassSetBlock(
    key: String,
    packageName: String,
    enabled: Boolean,
    label: String,
    baseUrl: String,
): String {
    val payload = JSONObject()
        .put("key", key)
        .put("package", packageName.trim())
        .put("enabled", enabled)
        .put("label", label.trim())
    // adminBypassBlock reads this same path with GET; here the POST method is what selects saving
    // over reading.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("bypass")
        .build()
    val json = ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build()
    )
    return json.optString("message", "Сохранено")
}
