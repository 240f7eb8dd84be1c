/*
 * Immutable value for a server's host, port and two encryption flags.
 */
package com.velrafen.client

data class MailServer(
    val host: String = "",
    val port: Int = 0,
    val ssl: Boolean = false,
    val starttls: Boolean = false,
)
