package com.velrafen.client.ui

import androidx.compose.material3.SnackbarHostState

private val VPN_DENIED_MESSAGE: String = "Разрешение VPN не получено"

/**
 * Подсказка, когда пользователь не выдал разрешение на VPN.
 */
suspend fun showVpnDeniedSnackbar(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed, so the caller waits here.
    snackbarHostState.showSnackbar(VPN_DENIED_MESSAGE)
}
