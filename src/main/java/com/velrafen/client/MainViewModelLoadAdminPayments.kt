/*
 * Stores payment rows and stats from one ApiClient call; failures change nothing.
 */
package com.velrafen.client

suspend fun MainViewModel.loadAdminPayments(currentKey: String) {
    runCatching { ApiClient.adminPayments(currentKey, _baseUrl.value) }.onSuccess { (rows, stats) ->
        _adminPayments.value = rows
        // loadAdminClients writes the same stats, so whichever load finishes last wins.
        _adminStats.value = stats
    }
}
