/*
 * Loads the services overview; unlike the other loaders, a failure goes to emit, with a fixed
 * message when the exception has none.
 */
package com.velrafen.client

suspend fun MainViewModel.loadAdminServices(currentKey: String) {
    runCatching { ApiClient.adminServicesOverview(currentKey, _baseUrl.value) }
        .onSuccess { _adminServices.value = it }
        .onFailure { emit(it.message ?: "Не удалось загрузить услуги") }
}
