package com.velrafen.client.core

/** One parsed vless:// link; parameter keys are lowercased by VlessParser. */
data class VlessProfile(
    val name: String,
    val uuid: String,
    val host: String,
    val port: Int,
    val parameters: Map<String, String>,
    val rawLink: String,
) {
    /** The query parameter [key], or null when the link does not carry it. */
    fun param(key: String): String? = parameters[key.lowercase()]
}
