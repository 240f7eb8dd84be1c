package com.velrafen.client

import com.velrafen.client.core.InstalledApps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainViewModel.loadClientApps(currentKey: String) {
    // A failed fetch returns silently, keeping the previous settings and app list.
    val s = runCatching { ApiClient.getAppSettings(currentKey, _baseUrl.value) }.getOrNull() ?: return
    _clientAppSettings.value = s
    // Non-pro mode clears the list and skips the scan.
    if (!s.proMode) {
        _installedApps.value = emptyList()
        return
    }
    val known = s.catalog.map { it.packageName }.toSet()
    val apps = withContext(Dispatchers.IO) {
        InstalledApps.scan(getApplication(), known)
    }
    _installedApps.value = apps
}
