/*
 * Loads the app state with the current key and base URL, returning failures as a Result instead of
 * throwing.
 */
package com.velrafen.client

internal suspend fun MainViewModel.fetchState(): Result<AppState> = runCatching {
    ApiClient.getState(_key.value, _baseUrl.value)
}
