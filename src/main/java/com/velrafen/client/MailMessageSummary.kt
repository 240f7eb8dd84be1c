/*
 * Holds one message's list-level fields plus a seen flag, all defaulting to empty or false.
 */
package com.velrafen.client

data class MailMessageSummary(
    val uid: String = "",
    val from: String = "",
    val to: String = "",
    val subject: String = "",
    val date: String = "",
    val seen: Boolean = false
)
