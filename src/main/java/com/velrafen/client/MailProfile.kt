/*
 * Describes one mail account: its email, quota and usage, balance, paid-until date, optional plan
 * and three server entries.
 */
package com.velrafen.client

/**
 * The plan stays null unless one is given, while imap, smtp and submission each get a new
 * MailServer() by default.
 */
data class MailProfile(
    val id: Int = 0,
    val email: String = "",
    val webPasswordSet: Boolean = false,
    val quotaMb: Int = 0,
    val usedBytes: Long = 0,
    val retentionDays: Int = 0,
    val balance: Double = 0.0,
    val paidUntil: String = "",
    val plan: MailPlan? = null,
    val imap: MailServer = MailServer(),
    val smtp: MailServer = MailServer(),
    val submission: MailServer = MailServer()
)
