package com.velrafen.client.ui

import android.content.Context
import com.velrafen.client.core.ManifestManager

/**
 * Обновляет manifest при запуске VPN-сервиса.
 *
 * Любая ошибка обновления проглатывается: запуск туннеля от неё не зависит.
 */
suspend fun refreshManifestForVpn(context: Context) {
    // runCatching catches every Throwable, cancellation included, and drops the result.
    runCatching { ManifestManager.refresh(context, false) }
}
