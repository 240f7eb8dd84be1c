package com.velrafen.client

private suspend fun MainViewModel.loadSupport(currentKey: String, after: Long) {
    // Failures are ignored. Merges without duplicate ids and keeps only the 200 highest ids.
    runCatching { ApiClient.getSupport(currentKey, _baseUrl.value, after = after) }.onSuccess { messages ->
        if (messages.isNotEmpty()) _support.value = (_support.value + messages).distinctBy { it.id }.sortedBy { it.id }.takeLast(200)
    }
}
