package com.velrafen.client

/**
 * Result of probing a single candidate server.
 */
data class ServerProbe(
    val host: String = "",
    val url: String = "",
    val ip: String = "",
    val ok: Boolean = false,
    val code: Int = 0,
    val ms: Int = 0,
    val version: String = "",
    val error: String = "",
    val primary: Boolean = false,
)
