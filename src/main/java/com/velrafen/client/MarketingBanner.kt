/*
 * Holds banner content and its link; the defaults describe a disabled, empty banner.
 */
package com.velrafen.client

data class MarketingBanner(
    val enabled: Boolean = false,
    val title: String = "",
    val text: String = "",
    val button: String = "",
    val url: String = ""
)
