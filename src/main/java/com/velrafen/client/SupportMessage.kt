package com.velrafen.client

/**
 * One support chat message; author is "client" or the admin side.
 */
data class SupportMessage(
    val id: Long = 0,
    val clientId: Int = 0,
    val author: String = "client",
    val body: String = "",
    val createdAt: Long = 0,
    val readClient: Boolean = false,
    val readAdmin: Boolean = false,
)
