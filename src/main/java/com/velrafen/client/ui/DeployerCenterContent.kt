/*
 * Renders the deployer control-center section inside a parent Column: an address field, a hint,
 * two action buttons, an error line and a credentials card. The caller owns every state holder, so
 * the input, error and issued credentials survive recomposition and can be shared with the rest of
 * the screen. Both buttons clear the previous error, run a view model call in the given scope and
 * write the exception message back on failure.
 */
package com.velrafen.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.velrafen.client.MainViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver means this can only be called from inside a Column, and its children go
 * straight into that Column.
 */
@Composable
internal fun ColumnScope.DeployerCenterContent(
    centerInput: MutableState<String>,
    viewModel: MainViewModel,
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: State<Boolean>,
    credentials: MutableState<String?>,
    clipboard: ClipboardManager
) {
    // Each keystroke only updates centerInput; the view model sees the address only when the check
    // button is pressed.
    OutlinedTextField(
        value = centerInput.value,
        onValueChange = {
            centerInput.value = it
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Центр управления") },
        singleLine = true
    )
    // The hint explains how to reach the center from outside the local network through port
    // forwarding, and that access needs the admin key.
    Text(
        "Из интернета: укажи публичный IP роутера и пробрось его порт 8091 на 192.168.0.78:8091. Если внешний порт другой — впиши адрес целиком, например 1.2.3.4:18091. Доступ защищён ключом администратора.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // setDeployerCenter runs synchronously before the coroutine starts, so the ping always
        // uses the address that was just typed.
        Button(
            onClick = {
                viewModel.setDeployerCenter(centerInput.value)
                scope.launch {
                    // Clearing first makes an old message disappear when a retry succeeds; if the
                    // exception has no message, error stays null and nothing is shown.
                    error.value = null
                    runCatching { viewModel.deployerPing() }
                        .onFailure { error.value = it.message }
                }
            },
            enabled = !busy.value
        ) {
            Text("Проверить")
        }
        // This button does not store centerInput, so bootstrap uses whatever center the view model
        // last received. Both buttons are disabled while busy is true, which this function never
        // sets itself.
        OutlinedButton(
            onClick = {
                scope.launch {
                    error.value = null
                    // A successful result replaces any earlier credentials, which makes the card
                    // below appear.
                    runCatching { viewModel.deployerBootstrap() }
                        .onSuccess { credentials.value = it }
                        .onFailure { error.value = it.message }
                }
            },
            enabled = !busy.value
        ) {
            Text("Выдать ключи")
        }
    }
    // The error line is shown only while error is non-null.
    error.value?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // The card appears only after a successful bootstrap and stays until the caller clears
    // credentials.
    credentials.value?.let { data ->
        Spacer(Modifier.height(8.dp))
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            // Tapping the card copies the credentials to the clipboard
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { clipboard.setText(AnnotatedString(data)) }
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = "Готово. Ниже — ключ администратора и учётные данные.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The returned text is shown exactly as received, and the same text is what gets
                // copied.
                Text(
                    text = data,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "Нажми на карточку, чтобы скопировать.",
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
