/*
 * Immutable app release record; every field defaults to empty, zero or false.
 */
package com.velrafen.client

data class AppInfo(
    val version: String = "",
    val versionCode: Long = 0,
    val url: String = "",
    val available: Boolean = false,
    val size: Long = 0,
    val sha256: String = "",
)
