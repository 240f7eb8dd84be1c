/*
 * Immutable snapshot of client, subscription, plans, app and flags. Every field has a default, so
 * a bare AppState() is not ok, has no error and lists no plans.
 */
package com.velrafen.client

data class AppState(
    val ok: Boolean = false,
    val error: String? = null,
    val client: ClientInfo? = null,
    val subscription: SubscriptionInfo? = null,
    val plans: List<Plan> = emptyList(),
    val app: AppInfo? = null,
    val admin: Boolean = false,
    val supportUnread: Int = 0,
    val routingVersion: Int = 1,
    val routingEnabled: Boolean = true,
    val marketing: MarketingInfo? = null,
)
