/*
 * Exchanges the current key for a web-mail session, saves its token and email, mirrors them into
 * state, then clears the mail busy flag either way.
 */
package com.velrafen.client

/** Вход в почту по текущему ключу → токен веб-почты. */
suspend fun MainViewModel.mailSsoLogin(currentKey: String) {
    try {
        val session = ApiClient.mailSso(currentKey, _baseUrl.value)
        repository.setMailToken(session.token)
        repository.setMailEmail(session.profile.email)
        _mailToken.value = session.token
        _mailProfile.value = session.profile
        // A blank email still counts as success.
        emit(if (session.profile.email.isNotBlank()) "Почта: ${session.profile.email}" else "Вход выполнен")
    } catch (e: Exception) {
        emit("Автовход недоступен. Откройте «Письма» и войдите адресом ящика и веб-паролем (веб-пароль задаётся в «Настройках»).")
    } finally {
        _mailBusy.value = false
    }
}
