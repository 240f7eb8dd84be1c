package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

// GET /api/app/admin/clients?key=&q= → {stats, plans, clients:[...]}.
suspend fun adminClients(baseUrl: String, key: String, query: String): AdminClients = withContext(Dispatchers.IO) {
    // The query is trimmed; an empty one is still sent as "q=".
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("clients")
        .addQueryParameter("key", key)
        .addQueryParameter("q", query.trim()).build()
    val json = ApiClient.execute(Request.Builder().url(url).get().build())

    val clients = mutableListOf<AdminClient>()
    json.optJSONArray("clients")?.let { arr ->
        for (i in 0 until arr.length()) {
            // An entry that fails to parse is skipped, so the list may be shorter than the
            // server's array.
            runCatching { clients.add(ApiClient.toAdminClient(arr.getJSONObject(i))) }
        }
    }
    // Missing stats or plans fall back to empty defaults instead of failing the whole call.
    val stats = json.optJSONObject("stats")?.let { ApiClient.toAdminStats(it) } ?: AdminStats()
    val plans = json.optJSONArray("plans")?.let { ApiClient.toPlans(it) } ?: emptyList()
    AdminClients(clients, stats, plans)
}
