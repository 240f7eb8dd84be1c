/*
 * Lists pending payments together with the current admin stats, both taken from one GET to
 * api/app/admin/payments with the key in the query string.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toAdminStats
import com.velrafen.client.ApiClient.toPendingPayment
import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun adminPaymentsBlock(baseUrl: String, key: String): Pair<List<PendingPayment>, AdminStats> = withContext(Dispatchers.IO) {
    // Rows are read by index and each is parsed on its own, so three rows where the second fails
    // become a two-item list. A missing payments array becomes an empty list via orEmpty, and a
    // missing stats object becomes a default AdminStats().
    val payload = ApiClient.execute(
        Request.Builder().url(
            ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
                .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
                .addPathSegment("payments").addQueryParameter("key", key).build()
        ).get().build()
    )
    // Rows that fail to parse are skipped.
    payload.optJSONArray("payments")
        ?.let { rows -> (0 until rows.length()).mapNotNull { runCatching { rows.getJSONObject(it).toPendingPayment() }.getOrNull() } }
        .orEmpty() to (payload.optJSONObject("stats")?.toAdminStats() ?: AdminStats())
}
