package com.velrafen.client

internal suspend fun MainViewModel.requestAuthCode(normalized: String) {
    try {
        val code = ApiClient.requestAuthCode(normalized, _baseUrl.value)
        // The phone is saved and the stage moves to "code" only if the request succeeds.
        repository.setPhone(normalized)
        _authPhone.value = normalized
        _authStage.value = "code"
        _authMessage.value = code
    } catch (e: Exception) {
        _authMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "Не удалось отправить код"
    } finally {
        _authBusy.value = false
    }
}
