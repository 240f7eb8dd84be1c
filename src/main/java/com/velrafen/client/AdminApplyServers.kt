/*
 * Pushes a replacement server list by posting a JSON body with the key, primary host and host list
 * to api/app/admin/servers/apply, then returns the reply's message text.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Push a new server list with its primary host. */
internal suspend fun adminApplyServersBlock(
    key: String,
    primaryHost: String,
    hosts: List<String>,
    baseUrl: String,
): String {
    val body = JSONObject()
        .put("key", key)
        .put("primary_host", primaryHost)
        .put("hosts", JSONArray(hosts))
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("servers").addPathSegment("apply")
        .build()
    // When the reply has no "message" field, the fixed fallback string is returned, so the caller
    // always gets some text to show.
    return ApiClient.execute(
        Request.Builder().url(url)
            .post(body.toString().toRequestBody(ApiClient.jsonType))
            .build()
    ).optString("message", "Сохранено")
}
