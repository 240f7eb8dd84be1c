/*
 * Asks the server to enable or disable a rule for one app package and reports both its message and
 * whether it filed the request as a suggestion instead.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Toggle a server rule for an app. Returns the server's message and whether
 * the request was turned into a suggestion.
 */
suspend fun toggleClientAppBlock(
    key: String,
    packageName: String,
    enabled: Boolean,
    label: String,
    baseUrl: String = ApiClient.DEFAULT_BASE_URL,
): Pair<String, Boolean> = withContext(Dispatchers.IO) {
    val payload = JSONObject().put("key", key).put("package", packageName.trim())
        .put("enabled", enabled).put("label", label.trim())
    // Produces .../api/app/apps/toggle under the canonical base.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("apps")
        .addPathSegment("toggle").build()
    val json = ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build(),
    )
    // Each field falls back on its own: a reply of only {"message":"ok"} gives the pair ("ok",
    // false).
    json.optString("message", "Сохранено") to json.optBoolean("suggested", false)
}
