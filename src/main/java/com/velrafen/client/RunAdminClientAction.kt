package com.velrafen.client

private suspend fun MainViewModel.runAdminClientAction(currentKey: String, clientId: Int, action: String, amount: Double?, days: Int?, phone: String?, planId: Int?, on: Boolean?) {
    try {
        // updated is null when the server returns no client; the list then waits for the reload.
        val (msg, updated) = ApiClient.adminClientAction(currentKey, _baseUrl.value, clientId, action, amount, days, phone, planId, on)
        // Мгновенно подставить актуального клиента из ответа — без ожидания полной перезагрузки;
        // при удалении — сразу убираем клиента из списка
        if (updated != null) _adminClients.value = _adminClients.value.map { if (it.id == updated.id) updated else it }
        // Delete removes the entry by clientId rather than by the returned client, and drops any
        // QR ticket.
        if (action == "delete") {
            _adminClients.value = _adminClients.value.filter { it.id != clientId }
            _qrTicket.value = null
        }
        emit(msg)
        // затем перезагрузка списка с сервера
        loadAdminClients()
    } catch (e: Exception) {
        emit(e.message?.takeIf { it.isNotBlank() } ?: "Действие не выполнено")
    } finally {
        _adminBusy.value = false
    }
}
