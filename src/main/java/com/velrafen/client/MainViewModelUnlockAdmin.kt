/*
 * Asks ApiClient to unlock admin mode. On success it saves and publishes the flag, then loads
 * admin data, and it always clears the busy flag afterwards.
 */
package com.velrafen.client

suspend fun MainViewModel.unlockAdmin(currentKey: String, clean: String) {
                try {
                    val unlocked = ApiClient.unlockAdmin(currentKey, _baseUrl.value, clean)
                    if (unlocked) {
                        repository.setAdminMode(true)
                        _adminMode.value = true
                        emit("Режим администратора включён")
                        loadAdmin()
                    } else {
                        emit("Неверный код")
                    }
                } catch (e: Exception) {
                    // A missing or blank error message falls back to the same wrong-code text.
                    emit(e.message?.takeIf { it.isNotBlank() } ?: "Неверный код")
                } finally {
                    _adminBusy.value = false
                }
}
