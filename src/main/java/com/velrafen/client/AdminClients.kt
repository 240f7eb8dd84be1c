/*
 * Fetches the admin client listing on the IO dispatcher and parses the JSON into an AdminClients
 * bundle. Missing sections fall back to empty defaults, and a client entry that fails to convert
 * is skipped instead of failing the whole result.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toAdminClient
import com.velrafen.client.ApiClient.toAdminStats
import com.velrafen.client.ApiClient.toPlans
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

data class AdminClients(
    val clients: List<AdminClient> = emptyList(),
    val stats: AdminStats = AdminStats(),
    val plans: List<Plan> = emptyList(),
)

// GET /api/app/admin/clients?key=&q= → {stats, plans, clients:[...]}.
suspend fun adminClientsBlock(baseUrl: String, key: String, query: String): AdminClients = withContext(Dispatchers.IO) {
    /**
     * The key and the trimmed search text are sent as query parameters, which the URL builder
     * percent-encodes.
     */
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("clients")
        .addQueryParameter("key", key)
        .addQueryParameter("q", query.trim()).build()
    val json = ApiClient.execute(Request.Builder().url(url).get().build())

    val clients = mutableListOf<AdminClient>()
    json.optJSONArray("clients")?.let { arr ->
        for (i in 0 until arr.length()) {
            // A malformed entry drops only that client, and the rest of the list still loads.
            runCatching { clients.add(arr.getJSONObject(i).toAdminClient()) }
        }
    }
    val stats = json.optJSONObject("stats")?.toAdminStats() ?: AdminStats()
    val plans = json.optJSONArray("plans")?.toPlans() ?: emptyList()
    AdminClients(clients, stats, plans)
}
