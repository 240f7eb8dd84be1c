package com.velrafen.client

suspend fun MainViewModel.verifyAuthCode(phone: String, clean: String) {
                try {
                    val newKey = ApiClient.verifyAuthCode(phone, clean, repository.deviceId, _baseUrl.value)
                    repository.accessKey = newKey
                    // Read back from the repository so the exposed key matches what was stored.
                    _key.value = repository.accessKey
                    _authMessage.value = null
                    _authStage.value = "phone"
                    // Push and refresh start only after the new key is saved.
                    startPush()
                    refresh()
                } catch (e: Exception) {
                    _authMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "Неверный код"
                } finally {
                    _authBusy.value = false
                }
}
