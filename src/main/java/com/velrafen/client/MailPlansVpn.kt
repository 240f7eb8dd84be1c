package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * GET /api/mail/plans — тарифы почтовых ящиков. Элементы, которые не удалось разобрать, пропускаются.
 */
suspend fun mailPlansVpnBlock(baseUrl: String): List<MailPlan> = withContext(Dispatchers.IO) {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("plans")
        .build()

    val request = Request.Builder().url(url).get().build()
    val response = ApiClient.execute(request)

    // A response without "plans" returns an empty list early instead of failing.
    val arr = response.optJSONArray("plans") ?: return@withContext emptyList()
    val result = ArrayList<MailPlan>(arr.length())
    for (i in 0 until arr.length()) {
        // A non-object entry makes getJSONObject throw, and runCatching drops that entry. A
        // missing price, like any other missing number, becomes 0.
        runCatching {
            val o = arr.getJSONObject(i)
            MailPlan(
                id = o.optInt("id"),
                name = o.optString("name", ""),
                price = o.optDouble("price", 0.0),
                quotaMb = o.optInt("quota_mb"),
                retentionDays = o.optInt("retention_days"),
                maxMessageMb = o.optInt("max_message_mb")
            )
        }.getOrNull()?.let { result.add(it) }
    }
    result
}
