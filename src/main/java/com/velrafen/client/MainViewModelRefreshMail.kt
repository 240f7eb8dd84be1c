/*
 * Exchanges the key for a mail token and profile, stores and publishes both, then loads mailboxes.
 */
package com.velrafen.client

internal suspend fun MainViewModel.refreshMail(currentKey: String) {
    try {
        val sso = ApiClient.mailSso(currentKey, _baseUrl.value)
        repository.setMailToken(sso.token)
        repository.setMailEmail(sso.profile.email)
        _mailToken.value = sso.token
        _mailProfile.value = sso.profile
        loadMailboxes()
    } catch (_: Exception) {
    } finally {
        // Runs in finally, so a failed exchange also clears the busy flag.
        _mailBusy.value = false
    }
}
