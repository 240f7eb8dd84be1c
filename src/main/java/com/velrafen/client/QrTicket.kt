package com.velrafen.client

/** QR-тикет: токен, ссылка и срок действия. */
data class QrTicket(
    val token: String = "",
    val url: String = "",
    val expiresAt: Long = 0L,
    val appUrl: String = "",
    val client: AdminClient? = null
)
