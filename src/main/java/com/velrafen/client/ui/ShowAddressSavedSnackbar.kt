/*
 * Shows a fixed-message snackbar, suspending until the snackbar is dismissed.
 */
package com.velrafen.client.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showAddressSavedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(message = "Адрес сохранён")
}
