package com.velrafen.client

/**
 * A failure keeps the old overview. A null or blank message gets the fallback text.
 */
private suspend fun MainViewModel.loadMailService(currentKey: String) {
    runCatching { ApiClient.adminMailOverview(currentKey, _baseUrl.value) }
        .onSuccess { _mailService.value = it }
        .onFailure { e ->
            emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось загрузить почтовую админку")
        }
}
