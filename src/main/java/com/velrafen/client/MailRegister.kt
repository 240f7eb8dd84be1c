package com.velrafen.client

private suspend fun MainViewModel.mailRegister(u: String, password: String, planId: Int) {
    try {
        try {
            val loaded = ApiClient.mailRegister(u, password, _mailBaseUrl.value, planId)
            // The token and email are persisted before the in-memory values are set.
            repository.mailToken = loaded.token
            repository.mailEmail = loaded.profile.email
            _mailToken.value = loaded.token
            _mailProfile.value = loaded.profile
            emit("Почтовый ящик создан: ${loaded.profile.email}")
        } catch (error: Exception) {
            // Failures are only emitted, never written to the error state.
            emit(error.message.orEmpty().ifBlank { "Не удалось зарегистрировать ящик" })
        }
    } finally {
        // The mail busy flag is reset whatever the outcome.
        _mailBusy.value = false
    }
}
