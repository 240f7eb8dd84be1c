/*
 * Fetches the mailbox list on the IO dispatcher, passing key and token as query parameters, then
 * maps each array entry to a MailboxSummary and keeps the response order.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray

/**
 * GET /api/mail/mailboxes?key=…&token=… — список почтовых ящиков.
 * Пустой список mailboxes тоже валиден; элементы, которые не удалось разобрать, пропускаются.
 */
suspend fun mailMailboxesBlock(baseUrl: String, key: String, token: String): List<MailboxSummary> = withContext(Dispatchers.IO) {
    // addPathSegment and addQueryParameter encode their values, so a key or token with reserved
    // characters still arrives as a single parameter.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("mailboxes")
        .addQueryParameter("key", key)
        .addQueryParameter("token", token)
        .build()

    val request = Request.Builder().url(url).get().build()
    val response = ApiClient.execute(request)

    // If the mailboxes field is missing or is not an array, an empty array is used, so the result
    // is an empty list rather than an error.
    val arr = response.optJSONArray("mailboxes") ?: JSONArray()
    val result = ArrayList<MailboxSummary>(arr.length())
    for (i in 0 until arr.length()) {
        // getJSONObject throws for a non-object entry, and runCatching turns that into null, so
        // the entry is dropped and the loop goes on. Missing fields take defaults: numbers become
        // 0, text becomes empty and enabled becomes true. A missing balance becomes NaN, because
        // optDouble without a default returns NaN.
        runCatching {
            val o = arr.getJSONObject(i)
            MailboxSummary(
                id = o.optInt("id"),
                email = o.optString("email", ""),
                webPasswordSet = o.optBoolean("web_password_set", false),
                quotaMb = o.optInt("quota_mb"),
                usedBytes = o.optLong("used_bytes"),
                retentionDays = o.optInt("retention_days"),
                balance = o.optDouble("balance"),
                paidUntil = o.optString("paid_until", ""),
                planId = o.optInt("plan_id"),
                enabled = o.optBoolean("enabled", true)
            )
        }.getOrNull()?.let { result.add(it) }
    }
    result
}
