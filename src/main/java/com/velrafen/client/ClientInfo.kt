/*
 * Immutable client record; every field defaults to an empty string, zero or false, so it builds
 * without arguments.
 */
package com.velrafen.client

data class ClientInfo(
    val name: String = "",
    val extKey: String = "",
    val balance: Double = 0.0,
    val plan: String = "",
    val paidUntil: Long = 0L,
    val paidStr: String = "",
    val enabled: Boolean = false,
    val allowed: Boolean = false,
    val limitGb: Double = 0.0,
    val usedGb: Double = 0.0,
    val percent: Double = 0.0
)
