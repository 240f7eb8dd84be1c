package com.velrafen.client

private suspend fun MainViewModel.runAddMailDomain(currentKey: String, domain: String, clientName: String, clientContact: String, note: String, status: String, price: Double) {
    try {
        ApiClient.adminMailDomainAdd(currentKey, _baseUrl.value, domain.trim(), clientName.trim(), clientContact.trim(), note.trim(), status, price)
        emit("Домен добавлен: $domain")
        // Перезагружаем данные почтового сервиса для UI
        loadMailService()
    } catch (e: Exception) {
        // A null or blank exception message falls back to the fixed text.
        emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось добавить домен")
    } finally {
        // The busy flag is cleared on every exit path.
        _adminBusy.value = false
    }
}
