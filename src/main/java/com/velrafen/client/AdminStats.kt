package com.velrafen.client

// ── Данные ──
data class AdminStats(
    val total: Int = 0,
    val active: Int = 0,
    val online: Int = 0,
    val balances: Double = 0.0,
    val revenue: Double = 0.0,
    val pendingPayments: Int = 0,
    val expiring: Int = 0,
    val trafficGb: Double = 0.0,
    val supportUnread: Int = 0,
    val routingPending: Int = 0,
)
