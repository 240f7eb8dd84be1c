/*
 * Posts an admin decision on one app suggestion as JSON and hands back the reply's message text
 * for display.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Admin: approve or reject an app suggestion; returns the server's message. */
suspend fun adminDecideAppSuggestionBlock(key: String, id: Int, approve: Boolean, baseUrl: String): String {
    val body = JSONObject().put("key", key).put("id", id).put("approve", approve)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("app_suggestions").build()
    val resp = ApiClient.execute(Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build())
    // If the reply has no message field, a fixed fallback text is returned instead, so a reply
    // without one still yields text to show.
    return resp.optString("message", "Сохранено")
}
