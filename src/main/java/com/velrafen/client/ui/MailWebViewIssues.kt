package com.velrafen.client.ui

/** Webmail (Roundcube) error addresses: it redirects to `?_task=login&_err=session` when the session is gone. */
internal object MailWebViewIssues {
    fun isSessionErr(url: String?): Boolean =
        url.orEmpty().lowercase().contains("_err=session")

    fun isAnyWebmailErr(url: String?): Boolean =
        url.orEmpty().lowercase().contains("_err=")
}
