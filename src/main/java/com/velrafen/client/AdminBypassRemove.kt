/*
 * Removes one bypass entry by posting the key and the trimmed package name to
 * api/app/admin/bypass/remove, returning the reply's message or a fixed fallback text when none is
 * sent.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Remove a bypass entry by package. */
internal suspend fun adminBypassRemoveBlock(key: String, packageName: String, baseUrl: String): String {
    val payload = JSONObject()
        .put("key", key)
        .put("package", packageName.trim())
    // This is the path that adminBypassSetBlock posts to, with an extra remove segment.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("bypass").addPathSegment("remove")
        .build()
    val json = ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build()
    )
    return json.optString("message", "Удалено")
}
