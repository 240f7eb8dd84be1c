/*
 * Immutable routing settings: enabled flag, version, string lists and raw text, all with defaults.
 */
package com.velrafen.client

data class RoutingInfo(
    val enabled: Boolean = true,
    val version: Int = 1,
    val direct: List<String> = emptyList(),
    val proxy: List<String> = emptyList(),
    val geo: List<String> = emptyList(),
    val bypassPackages: List<String> = emptyList(),
    val raw: String = "",
)
