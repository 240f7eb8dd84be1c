/*
 * Immutable label and package-name pair; both default to empty strings.
 */
package com.velrafen.client

data class InstalledApp(
    val label: String = "",
    val packageName: String = ""
)
