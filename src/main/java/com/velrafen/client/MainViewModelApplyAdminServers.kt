/*
 * Saves the primary host and host list through the admin API, emits the reply, then fetches the
 * server list again into _adminServers.
 */
package com.velrafen.client

internal suspend fun MainViewModel.applyAdminServers(currentKey: String, primaryHost: String, hosts: List<String>) {
    try {
        emit(ApiClient.adminApplyServers(currentKey, _baseUrl.value, primaryHost, hosts))
        _adminServers.value = ApiClient.adminServers(currentKey, _baseUrl.value)
    } catch (e: Exception) {
        // A blank or missing exception message is replaced by the fixed fallback text.
        emit(e.message?.ifBlank { "Не удалось сохранить настройки серверов" } ?: "Не удалось сохранить настройки серверов")
    } finally {
        _serversBusy.value = false
    }
}
