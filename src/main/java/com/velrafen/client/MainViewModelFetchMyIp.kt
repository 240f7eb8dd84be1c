/*
 * Wraps the IP lookup so that any thrown error comes back as a failed Result.
 */
package com.velrafen.client

internal suspend fun MainViewModel.fetchMyIp(): Result<Pair<String, String>> = runCatching {
    ApiClient.getMyIp(_baseUrl.value)
}
