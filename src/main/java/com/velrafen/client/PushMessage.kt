/*
 * Immutable push message record with id, title and body, all defaulted.
 */
package com.velrafen.client

data class PushMessage(
    val id: Long = 0,
    val title: String = "",
    val body: String = ""
)
