/*
 * Holds one mailbox's account figures as an immutable value; every field has a default, and only
 * enabled defaults to true.
 */
package com.velrafen.client

data class MailboxSummary(
    val id: Int = 0,
    val email: String = "",
    val webPasswordSet: Boolean = false,
    val quotaMb: Int = 0,
    val usedBytes: Long = 0,
    val retentionDays: Int = 0,
    val balance: Double = 0.0,
    val paidUntil: String = "",
    val planId: Int = 0,
    val enabled: Boolean = true,
)
