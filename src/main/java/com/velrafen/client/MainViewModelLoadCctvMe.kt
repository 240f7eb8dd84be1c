package com.velrafen.client

/**
 * A failure stores an error CctvMe instead of emitting. Only a null message falls back.
 */
private suspend fun MainViewModel.loadCctvMe(currentKey: String) {
    runCatching { ApiClient.cctvMe(currentKey, _baseUrl.value) }
        .onSuccess { _cctvMe.value = it }
        .onFailure { e ->
            _cctvMe.value = CctvMe(false, error = e.message ?: "Ошибка")
        }
}
