/*
 * Sends a key and a list of domains as one JSON POST to the routing report endpoint on an IO
 * thread, and turns the reply's accepted count into the return value.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports proxy domains to the server. Returns how many of them the server accepted.
 */
suspend fun reportRoutingBlock(
    key: String,
    domains: List<String>,
    baseUrl: String = ApiClient.DEFAULT_BASE_URL,
): Int = withContext(Dispatchers.IO) {
    // An empty list is still sent, as an empty JSON array.
    val payload = JSONObject()
        .put("key", key)
        .put("domains", JSONArray(domains))
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("routing")
        .addPathSegment("report")
        .build()
    val json = ApiClient.execute(
        Request.Builder().url(url)
            .post(payload.toString().toRequestBody(ApiClient.jsonType)).build(),
    )
    // A missing or non-numeric accepted field yields 0.
    json.optInt("accepted", 0)
}
