/*
 * Loads marketing data via ApiClient; a failure leaves the previous value untouched.
 */
package com.velrafen.client

suspend fun MainViewModel.loadAdminMarketing(currentKey: String) {
    runCatching { ApiClient.adminMarketing(currentKey, _baseUrl.value) }
        .onSuccess { _adminMarketing.value = it }
}
