/*
 * Merges a client's newer replies into the cached thread, then reloads the admin overview.
 */
package com.velrafen.client

/** Открыть/обновить диалог с клиентом (загружает новые реплики после after). */
suspend fun MainViewModel.openAdminThread(currentKey: String, clientId: Int, after: Long) {
    // Merged replies are deduplicated and sorted by id; a failed fetch returns before the overview
    // reload.
    runCatching { ApiClient.adminThread(currentKey, _baseUrl.value, clientId, after) }
        .onSuccess { newer -> if (newer.isNotEmpty()) _adminMessages.value = _adminMessages.value.toMutableMap().also { it[clientId] = (it[clientId].orEmpty() + newer).distinctBy { m -> m.id }.sortedBy { m -> m.id } } }
        .onFailure { return }
    runCatching { ApiClient.adminOverview(currentKey, _baseUrl.value) }.onSuccess { _adminOverview.value = it }
}
