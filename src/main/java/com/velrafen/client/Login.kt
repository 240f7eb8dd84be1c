package com.velrafen.client

private suspend fun MainViewModel.login(normalizedKey: String) {
    try {
        try {
            val loaded = ApiClient.getState(normalizedKey, _baseUrl.value)

            // A rejected key is never stored. The finally block still clears loading on this early
            // return.
            if (!loaded.ok) {
                _error.value = loaded.error ?: "Ключ не найден"
                return
            }

            repository.accessKey = normalizedKey
            _key.value = repository.accessKey
            _state.value = loaded
            startPush()
            refresh()
        } catch (error: Exception) {
            // A null or blank message falls back to the default text.
            _error.value = error.message.orEmpty().ifBlank { "Не удалось проверить ключ" }
        }
    } finally {
        _isLoading.value = false
    }
}
