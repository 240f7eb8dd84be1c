package com.velrafen.client

/**
 * The client's subscription: its URL and the VLESS link.
 */
data class SubscriptionInfo(
    val url: String = "",
    val vless: String = "",
)
