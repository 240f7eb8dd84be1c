/*
 * Immutable routing request record; every field defaults to zero or empty.
 */
package com.velrafen.client

data class RoutingRequest(
    val id: Int = 0,
    val domain: String = "",
    val hits: Int = 0,
    val clientName: String = "",
)
