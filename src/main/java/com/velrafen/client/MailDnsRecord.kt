/*
 * Immutable record of four strings, each defaulting to an empty string.
 */
package com.velrafen.client

data class MailDnsRecord(
    val type: String = "",
    val host: String = "",
    val value: String = "",
    val note: String = ""
)
