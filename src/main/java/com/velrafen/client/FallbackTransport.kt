/*
 * Immutable transport record; none of its seven fields has a default, so each must be passed.
 */
package com.velrafen.client

data class FallbackTransport(
    val project: String,
    val host: String,
    val port: Int,
    val sni: String,
    val user: String,
    val psk: String,
    val spki: String,
)
