package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Admin: grant access by phone; returns the name of the resulting client, or "" if none. */
suspend fun adminGrantBlock(key: String, phone: String, baseUrl: String): String {
    val body = JSONObject().put("key", key).put("phone", phone)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("grant").build()
    val resp = ApiClient.execute(Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build())
    // A missing "client" object and a missing name both yield "", so callers must read an empty
    // string as no client.
    return resp.optJSONObject("client")?.optString("name", "") ?: ""
}
