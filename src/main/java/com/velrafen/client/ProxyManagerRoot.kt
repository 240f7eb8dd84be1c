/*
 * Wraps ProxyManagerApp in a Material 3 theme whose stock dark or light scheme follows the system
 * setting and is chosen again on each recomposition.
 */
package com.velrafen.client

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.velrafen.client.ui.ProxyManagerApp

/** The app's theme around the app; MainActivity's content. */
@Composable
fun ProxyManagerRoot() {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
        ProxyManagerApp()
    }
}
