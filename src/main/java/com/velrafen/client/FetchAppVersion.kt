/*
 * Fetches app version info from the current base URL, returning any exception as a failed Result.
 */
package com.velrafen.client

internal suspend fun MainViewModel.fetchAppVersion(): Result<AppInfo?> = runCatching {
    ApiClient.getAppVersion(_baseUrl.value)
}
