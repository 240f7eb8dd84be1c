/*
 * Loads the mail plan list from the mail service's api/v1/plans path and maps each array entry to
 * a MailPlan.
 */
package com.velrafen.client

import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun CoroutineScope.getMailPlansBlock(mailBaseUrl: String): List<MailPlan> {
    val url = ApiClient.canonicalBase(mailBaseUrl).toHttpUrl().newBuilder().addPathSegments("api/v1/plans").build()
    val body = ApiClient.execute(Request.Builder().url(url).get().build())
    val arr = body.optJSONArray("plans") ?: return emptyList()
    // An entry that is not a JSON object is dropped instead of failing the whole list. Missing
    // numeric fields read as 0 and a missing price as NaN.
    return (0 until arr.length()).mapNotNull { i ->
        runCatching {
            val p = arr.getJSONObject(i)
            MailPlan(
                id = p.optInt("id"), name = p.optString("name", ""), price = p.optDouble("price"),
                quotaMb = p.optInt("quota_mb"), retentionDays = p.optInt("retention_days"), maxMessageMb = p.optInt("max_message_mb"),
            )
        }.getOrNull()
    }
}
