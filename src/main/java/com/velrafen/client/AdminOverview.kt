/*
 * Loads the admin dashboard summary: adminOverviewBlock sends a GET to api/app/admin/overview
 * under the canonical base URL, with the key as a query parameter, on the IO dispatcher, then
 * copies the JSON reply into an AdminOverview.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toThreads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

data class AdminOverview(
    val threads: List<AdminThread> = emptyList(),
    val routingPending: Int = 0,
    val appSuggestions: Int = 0,
    val supportUnread: Int = 0,
    val routingVersion: Int = 1,
    val serviceRequestsPending: Int = 0,
)

suspend fun adminOverviewBlock(baseUrl: String, key: String): AdminOverview = withContext(Dispatchers.IO) {
    val payload = ApiClient.execute(
        Request.Builder().url(
            ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
                .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
                .addPathSegment("overview").addQueryParameter("key", key).build()
        ).get().build()
    )
    /**
     * optInt yields 0 for a missing or non-numeric field, and routing_version falls back to 1, so
     * absent counters match the constructor defaults.
     */
    AdminOverview(
        threads = payload.optJSONArray("threads").toThreads(),
        routingPending = payload.optInt("routing_pending"),
        appSuggestions = payload.optInt("app_suggestions"),
        supportUnread = payload.optInt("support_unread"),
        routingVersion = payload.optInt("routing_version", 1),
        serviceRequestsPending = payload.optInt("service_requests_pending")
    )
}
