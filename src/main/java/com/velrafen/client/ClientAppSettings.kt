/*
 * Immutable settings value; every field defaults to false or an empty list, so it builds without
 * arguments.
 */
package com.velrafen.client

data class ClientAppSettings(
    val proMode: Boolean = false,
    val catalog: List<BypassPackage> = emptyList(),
    val selected: List<String> = emptyList(),
    val suggestions: List<AppSuggestion> = emptyList()
)
