/*
 * Loads the app's overall state from api/app/state, passing the key as a query parameter through
 * ApiClient.withFailover. It then maps the JSON reply into an AppState, using ApiClient's
 * converters for the client, subscription, plans, app and marketing sections.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toAppInfo
import com.velrafen.client.ApiClient.toClientInfo
import com.velrafen.client.ApiClient.toMarketingInfo
import com.velrafen.client.ApiClient.toPlans
import com.velrafen.client.ApiClient.toSubscriptionInfo
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal suspend fun getStateBlock(baseUrl: String, key: String): AppState {
    // Tries each known base URL in turn until one answers
    val body = ApiClient.withFailover(baseUrl) { base ->
        val canon = ApiClient.canonicalBase(base)
            // The URL is rebuilt from each candidate base that the failover helper supplies.
            val url = canon.toHttpUrl().newBuilder()
                .addPathSegment("api").addPathSegment("app").addPathSegment("state")
                .addQueryParameter("key", key).build()
            ApiClient.execute(Request.Builder().url(url).get().build())
        }
        // Missing fields fall back to defaults: a blank error becomes null, absent plans become an
        // empty list, routing_version becomes 1 and routing_enabled becomes true, while absent
        // nested objects stay null.
        return AppState(
            ok = body.optBoolean("ok", false),
            error = body.optString("error", "").takeIf { it.isNotBlank() },
            client = body.optJSONObject("client")?.toClientInfo(),
            subscription = body.optJSONObject("subscription")?.toSubscriptionInfo(),
            plans = body.optJSONArray("plans")?.toPlans().orEmpty(),
            app = body.optJSONObject("app")?.toAppInfo(),
            admin = body.optBoolean("admin", false),
            supportUnread = body.optInt("support_unread", 0),
            routingVersion = body.optInt("routing_version", 1),
            routingEnabled = body.optBoolean("routing_enabled", true),
            marketing = body.optJSONObject("marketing")?.toMarketingInfo(),
        )
}
