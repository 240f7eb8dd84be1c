package com.velrafen.client

/**
 * A failure keeps the old overview. A null or blank message gets the fallback text.
 */
private suspend fun MainViewModel.loadCctvAdmin(currentKey: String) {
    runCatching { ApiClient.adminCctvOverview(currentKey, _baseUrl.value) }
        .onSuccess { _cctvAdmin.value = it }
        .onFailure { e ->
            emit(e.message?.takeIf(String::isNotBlank) ?: "Не удалось загрузить CCTV")
        }
}
