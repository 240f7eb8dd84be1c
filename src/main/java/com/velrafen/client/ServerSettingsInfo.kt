/*
 * Immutable set of server domain, IP and URL strings, each defaulting to empty.
 */
package com.velrafen.client

data class ServerSettingsInfo(
    val domain: String = "",
    val publicUrl: String = "",
    val adminUrl: String = "",
    val subUrlBase: String = "",
    val serverIp: String = "",
    val apkUrl: String = "",
    val xuiSubUrl: String = "",
)
