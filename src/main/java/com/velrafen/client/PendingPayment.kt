/*
 * Immutable record of one pending payment: client, phone, amount, source, creation time and key.
 */
package com.velrafen.client

/**
 * createdAt is kept as a String, not as a parsed time.
 */
data class PendingPayment(
    val id: Int = 0,
    val clientName: String = "",
    val phone: String = "",
    val amount: Double = 0.0,
    val source: String = "",
    val createdAt: String = "",
    val extKey: String = ""
)
