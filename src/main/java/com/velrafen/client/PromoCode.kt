package com.velrafen.client

/** Промокод. */
data class PromoCode(
    val id: Int = 0,
    val code: String = "",
    val kind: String = "",
    val value: Double = 0.0,
    val maxUses: Int = 0,
    val usedCount: Int = 0,
    val expiresAt: Long = 0L,
    val enabled: Boolean = true,
    val expired: Boolean = false,
    val active: Boolean = true
)
