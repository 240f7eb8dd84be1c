/*
 * Fetches pending per-domain routing requests and the direct list by GET and returns them as a
 * pair.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** Pending запросы по доменам + список direct. */
suspend fun ApiClient.adminRoutingBlock(baseUrl: String, key: String): Pair<List<RoutingRequest>, List<String>> =
    withContext(Dispatchers.IO) {
        val url = canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
            .addPathSegment("routing").addQueryParameter("key", key).build()
        val json = execute(Request.Builder().url(url).get().build())
        val pending = mutableListOf<RoutingRequest>()
        json.optJSONArray("pending")?.let { arr ->
            // Malformed entries are skipped
            for (i in 0 until arr.length()) runCatching {
                val o = arr.getJSONObject(i)
                pending.add(RoutingRequest(o.optInt("id"), o.optString("domain"),
                    o.optInt("hits"), o.optString("client_name")))
            }
        }
        pending to json.optJSONArray("direct").toStringList()
    }
