package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Each candidate base is canonicalized before the path is appended.
 */
internal suspend fun fetchAppState(baseUrl: String, key: String): AppState {
    // Tries each known base URL in turn until one answers
    val body = ApiClient.withFailover(baseUrl) { base ->
        val canon = ApiClient.canonicalBase(base)
            val url = canon.toHttpUrl().newBuilder()
                .addPathSegment("api").addPathSegment("app").addPathSegment("state")
                .addQueryParameter("key", key).build()
            ApiClient.execute(Request.Builder().url(url).get().build())
        }
        // Missing fields fall back to defaults: a blank or absent error becomes null, absent plans
        // an empty list, routing_version 1 and routing_enabled true, so a sparse reply still
        // yields a usable state.
        return AppState(
            ok = body.optBoolean("ok", false),
            error = body.optString("error", "").takeIf { it.isNotBlank() },
            client = body.optJSONObject("client")?.let(ApiClient::toClientInfo),
            subscription = body.optJSONObject("subscription")?.let(ApiClient::toSubscriptionInfo),
            plans = body.optJSONArray("plans")?.let(ApiClient::toPlans).orEmpty(),
            app = body.optJSONObject("app")?.let(ApiClient::toAppInfo),
            isAdmin = body.optBoolean("admin", false),
            supportUnread = body.optInt("support_unread", 0),
            routingVersion = body.optInt("routing_version", 1),
            routingEnabled = body.optBoolean("routing_enabled", true),
            marketing = body.optJSONObject("marketing")?.let(ApiClient::toMarketingInfo),
        )
}
