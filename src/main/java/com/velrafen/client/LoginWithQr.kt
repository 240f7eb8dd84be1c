package com.velrafen.client

private suspend fun MainViewModel.loginWithQr(token: String) {
    try {
        try {
            val sessionKey = ApiClient.qrLogin(
                token = token,
                deviceId = repository.deviceId,
                baseUrl = _baseUrl.value
            )

            // The server-issued session key replaces the stored key without any state check.
            repository.accessKey = sessionKey
            _key.value = repository.accessKey
            startPush()
            refresh()
            emit("Вход по QR выполнен")
        } catch (error: Exception) {
            // A null or blank message both fall back to the default text.
            val message = error.message?.ifBlank { "QR-код не подошёл" } ?: "QR-код не подошёл"
            _error.value = message
            emit(message)
        }
    } finally {
        // The QR busy flag is reset on success and failure alike.
        _qrBusy.value = false
    }
}
