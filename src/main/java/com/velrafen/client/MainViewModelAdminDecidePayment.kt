/*
 * Sends an admin approval or rejection for payment id, stores the returned stats, emits the
 * server's message, then reloads payments and clients.
 */
package com.velrafen.client

internal suspend fun MainViewModel.adminDecidePayment(currentKey: String, id: Int, approve: Boolean) {
    try {
        val result = ApiClient.adminPayment(currentKey, _baseUrl.value, id, approve)
        _adminStats.value = result.second
        emit(result.first)
        loadAdminPayments()
        loadAdminClients()
    } catch (e: Exception) {
        emit(e.message?.ifBlank { "Не удалось обработать платёж" } ?: "Не удалось обработать платёж")
    } finally {
        // Cleared whether or not the request throws.
        _adminBusy.value = false
    }
}
