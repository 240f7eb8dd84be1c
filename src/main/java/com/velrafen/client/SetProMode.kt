/*
 * Switches Pro-mode by posting the key and the enabled flag to the apps pro endpoint, off the
 * caller's thread.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Turn Pro-mode on/off. Returns the server's human-readable confirmation.
 */
suspend fun setProModeBlock(key: String, enabled: Boolean, baseUrl: String = ApiClient.DEFAULT_BASE_URL): String = withContext(Dispatchers.IO) {
    val payload = JSONObject().put("key", key).put("enabled", enabled)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("apps")
        .addPathSegment("pro")
        .build()
    val json = ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build(),
    )
    // Without a message field, the fallback text follows the requested flag: true picks the
    // Pro-mode text and false the normal-mode text, whatever the server actually applied.
    json.optString("message", if (enabled) "Pro-режим включён" else "Обычный режим включён")
}
