/*
 * Builds a trimmed app suggestion, posts it with the key to the apps suggest endpoint and returns
 * the server's message or a fixed fallback.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Suggest an app to the server by package, label and note.
 * Returns the server's human-readable confirmation.
 */
suspend fun suggestAppBlock(
    key: String,
    packageName: String,
    label: String,
    note: String,
    baseUrl: String = ApiClient.DEFAULT_BASE_URL,
): String = withContext(Dispatchers.IO) {
    // Trimming turns a label of "  Maps " into "Maps"; a blank note becomes an empty string rather
    // than being dropped.
    val payload = JSONObject()
        .put("key", key)
        .put("package", packageName.trim())
        .put("label", label.trim())
        .put("note", note.trim())
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("apps")
        .addPathSegment("suggest")
        .build()
    val json = ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build(),
    )
    // The fallback is used only when message is missing.
    json.optString("message", "Предложение отправлено")
}
