package com.velrafen.client

/**
 * Every field defaults to zero, empty or false, so it can be built without arguments.
 */
data class AdminThread(
    val clientId: Int = 0,
    val name: String = "",
    val phone: String = "",
    val lastBody: String = "",
    val lastAuthor: String = "",
    val lastAt: Long = 0,
    val unread: Int = 0,
    val isAdmin: Boolean = false,
    val sourceLabel: String = "",
)
