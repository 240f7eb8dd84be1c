/*
 * Deletes a CCTV service by id through the admin API and emits a status message.
 */
package com.velrafen.client

internal suspend fun MainViewModel.deleteCctvServiceAction(currentKey: String, id: Int) {
    try {
        ApiClient.adminCctvServiceDelete(currentKey, _baseUrl.value, id)
        emit("CCTV услуга удалена")
        // Reloads only after the delete succeeds, so a failed delete leaves the list as it was.
        loadCctvAdmin()
    } catch (e: Exception) {
        emit(e.message?.ifBlank { null } ?: "Не удалось удалить CCTV услугу")
    } finally {
        _cctvBusy.value = false
    }
}
