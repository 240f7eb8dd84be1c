/*
 * Describes a plan's price and limits, with every field defaulting to zero or empty.
 */
package com.velrafen.client

data class MailPlan(
    val id: Int = 0,
    val name: String = "",
    val price: Double = 0.0,
    val quotaMb: Int = 0,
    val retentionDays: Int = 0,
    val maxMessageMb: Int = 0
)
