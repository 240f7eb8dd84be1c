/*
 * Immutable attachment record; its strings default to empty and its size to zero.
 */
package com.velrafen.client

data class MailAttachment(
    val id: String = "",
    val name: String = "",
    val size: Int = 0,
    val type: String = ""
)
