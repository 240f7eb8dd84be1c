package com.velrafen.client

private suspend fun MainViewModel.loadRouting(currentKey: String) {
    // Failures are ignored silently, so routing and the stored JSON stay unchanged.
    runCatching { ApiClient.getRouting(currentKey, _baseUrl.value) }
        .onSuccess { r ->
            _routing.value = r
            repository.setRoutingJson(r.raw)
        }
}
