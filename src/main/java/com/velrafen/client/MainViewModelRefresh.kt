package com.velrafen.client

internal suspend fun MainViewModel.refresh(currentKey: String) {
    try {
        val nextState = ApiClient.getState(currentKey, _baseUrl.value)
        // The state is published even when ok is false, so the screen still gets the server's
        // reply.
        _state.value = nextState
        _marketing.value = nextState.marketing
        if (nextState.ok) {
            // Admin mode is stored and published before the loaders below run.
            repository.setAdminMode(nextState.admin)
            _adminMode.value = nextState.admin
            loadRouting()
            loadMyServices()
            // Falls back to the app info from the state when the version request fails
            _appInfo.value = runCatching { ApiClient.getAppVersion(_baseUrl.value) }.getOrNull() ?: nextState.app
            if (autoUpdate) {
                checkForUpdate(true)
            }
        } else {
            val message = nextState.error ?: "Ошибка сервера"
            _error.value = message
            emit(message)
        }
    } catch (e: Exception) {
        // A null or blank exception message falls back to the generic text.
        val message = e.message?.takeIf { it.isNotBlank() } ?: "Не удалось получить состояние"
        _error.value = message
        emit(message)
    } finally {
        // Runs after success, a server error or an exception, so loading always ends.
        _isLoading.value = false
    }
}
