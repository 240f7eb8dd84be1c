package com.velrafen.client

suspend fun MainViewModel.loadAdminSupport(threadId: Int, currentKey: String, after: Long) {
    runCatching { ApiClient.adminOverview(currentKey, _baseUrl.value) }.onSuccess { overview ->
        _adminOverview.value = overview
    }
    // The overview refreshes even when no thread is selected; ids of zero or below skip message
    // loading.
    if (threadId <= 0) return
    // An empty result or a failure leaves the stored thread unchanged.
    runCatching { ApiClient.adminThread(currentKey, _baseUrl.value, threadId, after) }.onSuccess { rows ->
        if (rows.isNotEmpty()) {
            // Append the new messages to the thread, dropping duplicates and keeping them ordered by id
            val current = _adminMessages.value[threadId].orEmpty()
            _adminMessages.value = _adminMessages.value + (threadId to (current + rows).distinctBy { it.id }.sortedBy { it.id })
        }
    }
}
