/*
 * Immutable value holding a token, its expiry number, a profile and SSO URL.
 */
package com.velrafen.client

data class MailSession(
    val token: String = "",
    val expiresAt: Long = 0,
    val profile: MailProfile = MailProfile(),
    val webmailSsoUrl: String = "",
)
