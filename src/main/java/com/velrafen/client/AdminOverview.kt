package com.velrafen.client

/**
 * Every field has a default, so an empty overview has zero counts and routing version 1.
 */
data class AdminOverview(
    val threads: List<AdminThread> = emptyList(),
    val routingPending: Int = 0,
    val appSuggestions: Int = 0,
    val supportUnread: Int = 0,
    val routingVersion: Int = 1,
    val serviceRequestsPending: Int = 0,
)
