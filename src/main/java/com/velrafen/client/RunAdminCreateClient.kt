package com.velrafen.client

private suspend fun MainViewModel.runAdminCreateClient(currentKey: String, name: String, phone: String, limitGb: Double, balance: Double, planId: Int) {
    try {
        // The created client goes to the top; any older entry with its id is dropped.
        val (msg, created) = ApiClient.adminClientCreate(currentKey, _baseUrl.value, name, phone, limitGb, balance, planId)
        // Мгновенно покажем сохранённого клиента в списке, не дожидаясь полной перезагрузки
        if (created != null) _adminClients.value = listOf(created) + _adminClients.value.filter { it.id != created.id }
        emit(msg)
        // Перезагрузить список с сервера и показать QR сохранённого клиента
        loadAdminClients()
        // A QR is requested only for a positive id, after the reload.
        if (created != null && created.id > 0) adminMakeQr(created.id)
    } catch (e: Exception) {
        emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось создать клиента")
    } finally {
        _adminBusy.value = false
    }
}
