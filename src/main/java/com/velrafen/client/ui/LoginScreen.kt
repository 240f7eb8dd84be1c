/*
 * Holds the login form's inputs in saved state and collects the view model's sign-in flows, then
 * hands both to LoginCardContent, which draws the phone, key and QR tabs and makes the sign-in
 * calls. The card's scan button only sets showScanner, and an effect here turns that flag into a
 * camera scan whose result fills the QR field and signs in. The server address field under the
 * card edits base, which the phone and key paths pass along.
 */
package com.velrafen.client.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.velrafen.client.MainViewModel

/**
 * Shown alone while no key is stored: the login card (phone, key, QR), the server address it
 * signs in at, and its own snackbar host, since AppRoot's is not composed while logged out.
 */
@Composable
fun LoginScreen(viewModel: MainViewModel, snackbarHostState: SnackbarHostState) {
    // The typed code, key and QR text start empty and are restored after the activity is
    // recreated.
    val code = rememberSaveable { mutableStateOf("") }
    // This is read once, at first composition, so later changes to authPhone do not refill the
    // field.
    val phone = rememberSaveable { mutableStateOf(viewModel.authPhone.value) }
    // requestAuthCode and login store this as the server, so it starts from the stored one.
    val base = rememberSaveable { mutableStateOf(viewModel.baseUrl.value) }
    val key = rememberSaveable { mutableStateOf("") }
    // This flag is not saved, so a recreated screen never reopens the scanner on its own.
    val showScanner = remember { mutableStateOf(false) }
    val qrToken = rememberSaveable { mutableStateOf("") }
    val mode = rememberSaveable { mutableIntStateOf(0) }
    // Each collected flow is a State that the card reads, so a change recomposes only the parts
    // that use it.
    val authStage = viewModel.authStage.collectAsState()
    val authPhone = viewModel.authPhone.collectAsState()
    val authMessage = viewModel.authMessage.collectAsState()
    val authBusy = viewModel.authBusy.collectAsState()
    val error = viewModel.error.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val qrBusy = viewModel.qrBusy.collectAsState()

    // The scanned text is a link or a bare code, as the manual field takes.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents ?: return@rememberLauncherForActivityResult
        // A cancelled scan has null contents and returns above. The field keeps at most 400
        // characters, but the full text is sent, so a 500-character scan shows 400 and submits
        // 500.
        qrToken.value = text.take(400)
        viewModel.loginWithQr(text)
    }
    // The flag is cleared before launching so the next tap changes the key again and restarts this
    // effect; otherwise a second true would not relaunch the scan.
    LaunchedEffect(showScanner.value) {
        if (!showScanner.value) return@LaunchedEffect
        showScanner.value = false
        scanLauncher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Наведите камеру на QR-код")
                .setBeepEnabled(false)
        )
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            // Scrolling keeps the card and server field reachable when the keyboard or a short
            // screen cuts the height.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("PROXY MANAGER", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Вход", style = MaterialTheme.typography.headlineSmall)
                Card(modifier = Modifier.fillMaxWidth()) {
                    // A new card object is built on every composition and invoked with the card's
                    // ColumnScope.
                    LoginCardContent(
                        code, viewModel, phone, base, key, showScanner, qrToken, mode,
                        authStage, authPhone, authMessage, authBusy, error, isLoading, qrBusy,
                    )(this)
                }
                // Editing stores nothing by itself, and QR sign-in does not receive this address.
                OutlinedTextField(
                    value = base.value,
                    onValueChange = { base.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Адрес сервера") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.small,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                )
            }
            SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
        }
    }
}
