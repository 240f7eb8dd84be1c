/*
 * Sends an admin reply and reopens that client's thread to refresh it, or emits the failure
 * message.
 */
package com.velrafen.client

internal suspend fun MainViewModel.replyAdmin(currentKey: String, clientId: Int, body: String) {
    try {
        ApiClient.adminReply(currentKey, _baseUrl.value, clientId, body)
        openAdminThread(clientId)
    } catch (e: Exception) {
        // A null or blank exception message falls back to the fixed text.
        emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось ответить")
    } finally {
        _adminBusy.value = false
    }
}
