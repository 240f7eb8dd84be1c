/*
 * Replaces stored bypass rows from ApiClient; on any failure the old rows stay.
 */
package com.velrafen.client

suspend fun MainViewModel.loadAdminBypass(currentKey: String) {
    runCatching { ApiClient.adminBypass(currentKey, _baseUrl.value) }.onSuccess { rows -> _bypassPackages.value = rows }
}
