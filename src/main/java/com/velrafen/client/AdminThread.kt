/*
 * Defines the per-client thread summary that the admin overview lists, and fetches one client's
 * messages: adminThreadBlock sends a GET to api/app/admin/thread with key, client_id and after as
 * query values, on the IO dispatcher, and converts the reply's messages array.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

data class AdminThread(
    val clientId: Int = 0,
    val name: String = "",
    val phone: String = "",
    val lastBody: String = "",
    val lastAuthor: String = "",
    val lastAt: Long = 0,
    val unread: Int = 0,
    val isAdmin: Boolean = false,
    val sourceLabel: String = "",
)

// ── Admin mode ─────────────────────────────────────────────────────

/** Messages of one client's support thread, as seen in admin mode. */
suspend fun ApiClient.adminThreadBlock(baseUrl: String, key: String, clientId: Int, after: Long): List<SupportMessage> =
    withContext(Dispatchers.IO) {
        /**
         * HttpUrl.Builder percent-encodes path segments and query values, and toHttpUrl throws
         * IllegalArgumentException if the canonical base is not a valid http or https URL.
         */
        val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("admin").addPathSegment("thread")
            .addQueryParameter("key", key).addQueryParameter("client_id", clientId.toString())
            .addQueryParameter("after", after.toString()).build()
        ApiClient.execute(Request.Builder().url(url).get().build())
            .optJSONArray("messages").toMessages()
    }
