package com.velrafen.client

/**
 * service stays null unless given; ok and enabled both default to false.
 */
data class CctvMe(
    val ok: Boolean = false,
    val enabled: Boolean = false,
    val baseUrl: String = "",
    val service: CctvServiceInfo? = null,
    val error: String = "",
)
