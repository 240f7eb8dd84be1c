package com.velrafen.client

suspend fun MainViewModel.loadAdminClients(currentKey: String, query: String) {
    runCatching { ApiClient.adminClients(currentKey, _baseUrl.value, query) }.onSuccess { data ->
        _adminClients.value = data.clients
        // Payments loading also writes these stats, so the last successful call wins.
        _adminStats.value = data.stats
        // An empty plan list keeps the plans already loaded
        if (data.plans.isNotEmpty()) _adminPlans.value = data.plans
    }
}
