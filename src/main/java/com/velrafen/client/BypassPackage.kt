package com.velrafen.client

/**
 * Every field has a default, so a bare entry starts enabled and not builtin.
 */
data class BypassPackage(
    val packageName: String = "",
    val label: String = "",
    val enabled: Boolean = true,
    /** Был ли пакет в списке built-in */
    val builtin: Boolean = false,
)
