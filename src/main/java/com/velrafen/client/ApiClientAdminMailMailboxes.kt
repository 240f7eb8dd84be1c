package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** Admin: list mailboxes, filtered by VPN client id and a search string. */
suspend fun adminMailMailboxesBlock(baseUrl: String, key: String, clientId: Int, q: String): List<MailboxSummary> {
    // GET request: the key is passed as a query parameter.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin").addPathSegment("mail").addPathSegment("mailboxes")
        .addQueryParameter("key", key).addQueryParameter("client_id", clientId.toString()).addQueryParameter("q", q)
        .build()
    // An empty q is still sent, as "q=" with no value.
    val resp = ApiClient.execute(Request.Builder().url(url).get().build())
    // A response without a "mailboxes" array gives an empty list rather than an error.
    val arr = resp.optJSONArray("mailboxes") ?: return emptyList()
    // Records that fail to parse are skipped instead of failing the whole list.
    return (0 until arr.length()).mapNotNull { i ->
        runCatching {
            // getJSONObject throws for a non-object entry; runCatching turns that into null, which
            // mapNotNull drops.
            val obj = arr.getJSONObject(i)
            // Missing fields take defaults: id becomes 0, and enabled becomes true, so a record
            // lacking the flag counts as enabled.
            MailboxSummary(
                id = obj.optInt("id"),
                email = obj.optString("email", ""),
                quotaMb = obj.optInt("quota_mb", 0),
                usedBytes = obj.optLong("used_bytes", 0L),
                retentionDays = obj.optInt("retention_days", 0),
                balance = obj.optDouble("balance", 0.0),
                paidUntil = obj.optString("paid_until", ""),
                planId = obj.optInt("plan_id", 0),
                enabled = obj.optBoolean("enabled", true)
            )
        }.getOrNull()
    }
}
