/*
 * Immutable suggestion record: package, label, note and status, plus the client's name, id and
 * creation time.
 */
package com.velrafen.client

data class AppSuggestion(
    val id: Int = 0,
    val packageName: String = "",
    val label: String = "",
    val note: String = "",
    val status: String = "",
    val clientName: String = "",
    val clientId: Int = 0,
    val createdAt: Long = 0,
)
