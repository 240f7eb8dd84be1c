/*
 * Draws a sign-in card with three tabs: phone number plus one-time code, access key, and QR token.
 * The class keeps no state of its own; every value it reads or writes is a Compose state holder
 * passed in by the caller, so typed text survives recomposition and tab switches. Text fields
 * write straight into the MutableState holders, and the buttons pass those current values to
 * MainViewModel methods. The read-only State values (stage, busy flags, messages, error) only
 * choose which controls show and whether buttons are enabled. Phone sign-in has two stages, and
 * authStage equal to "code" switches the tab from number entry to code entry.
 */
package com.velrafen.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.velrafen.client.MainViewModel

/**
 * The caller owns all fields. The mode value picks the tab, base is sent with the phone and key
 * requests but not with the QR request, and showScanner is only ever set to true here.
 */
internal class LoginCardContent(private val code: MutableState<String>, private val viewModel: MainViewModel, private val phone: MutableState<String>, private val base: MutableState<String>, private val key: MutableState<String>, private val showScanner: MutableState<Boolean>, private val qrToken: MutableState<String>, private val mode: MutableIntState, private val authStage: State<String>, private val authPhone: State<String>, private val authMessage: State<String?>, private val authBusy: State<Boolean>, private val error: State<String?>, private val isLoading: State<Boolean>, private val qrBusy: State<Boolean>) {

    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Tab clicks only write mode and clear no field, so values typed in one tab are still
            // there when the user comes back to it.
            TabRow(
                selectedTabIndex = mode.intValue,
                containerColor = MaterialTheme.colorScheme.surface
            ) {
                Tab(selected = mode.intValue == 0, onClick = { mode.intValue = 0 }, text = { Text("Телефон") })
                Tab(selected = mode.intValue == 1, onClick = { mode.intValue = 1 }, text = { Text("Ключ") })
                Tab(selected = mode.intValue == 2, onClick = { mode.intValue = 2 }, text = { Text("QR") })
            }
            // Mode 0: phone and one-time code, mode 1: access key, otherwise: QR code
            if (mode.intValue == 0) {
                // The hint follows the same authStage check as the branch below, so the text
                // always matches the fields shown under it.
                Text(
                    if (authStage.value == "code") "Введите 6-значный код из сообщения." else "Введите номер, который вам выдал администратор. Код придёт в Telegram или push-уведомлением.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                if (authStage.value == "code") {
                    // Shows authPhone from the view model rather than the phone field the user
                    // typed, and ignores edits, so the number can only be changed through the
                    // reset button below.
                    OutlinedTextField(
                        value = authPhone.value,
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text("Телефон") },
                        singleLine = true,
                        shape = MaterialTheme.shapes.small
                    )
                    OutlinedTextField(
                        value = code.value,
                        // Only digits, at most 6 of them
                        onValueChange = { value -> code.value = value.filter { it.isDigit() }.take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Код") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword,
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        shape = MaterialTheme.shapes.small
                    )
                    // In the code stage the message uses the neutral text color, while the
                    // number-entry stage shows the same authMessage in the error color.
                    val msg = authMessage.value
                    if (!msg.isNullOrBlank()) {
                        Text(
                            msg,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Because input is already cut to 6 digits, length 6 means a complete code;
                    // pasting "12 34 56" is stored as "123456" and enables the button. The button
                    // also stays disabled while authBusy is true, so a second request cannot
                    // start.
                    Button(
                        onClick = { viewModel.verifyAuthCode(code.value) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = code.value.length == 6 && !authBusy.value
                    ) {
                        // While busy, a small spinner takes the place of the label inside the
                        // button.
                        if (authBusy.value) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        } else {
                            Text("Войти")
                        }
                    }
                    // Clears the local code before calling resetAuth, so the next code stage
                    // starts with an empty field instead of the old digits.
                    TextButton(
                        onClick = {
                            code.value = ""
                            viewModel.resetAuth()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Изменить номер")
                    }
                } else {
                    // Any characters are accepted here, including spaces, dashes and a plus sign;
                    // only the button's enabled check looks at digits.
                    OutlinedTextField(
                        value = phone.value,
                        onValueChange = { phone.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Телефон") },
                        placeholder = { Text("+7 900 000-00-00") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        shape = MaterialTheme.shapes.small
                    )
                    val msg = authMessage.value
                    if (!msg.isNullOrBlank()) {
                        Text(
                            msg,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Counts digits only, so formatting does not matter: "+7 900 000-00-00" has 11
                    // digits and enables the button, while "900-00" has 5 and does not. The raw
                    // text, formatting included, is what gets sent.
                    Button(
                        onClick = { viewModel.requestAuthCode(phone.value, base.value) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = phone.value.count { it.isDigit() } >= 10 && !authBusy.value
                    ) {
                        if (authBusy.value) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        } else {
                            Text("Получить код")
                        }
                    }
                }
            } else {
                if (mode.intValue == 1) {
                    Text(
                        "Введите ключ доступа, который выдал администратор.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The key is masked only on screen; key.value holds the plain text that login
                    // receives.
                    OutlinedTextField(
                        value = key.value,
                        onValueChange = { key.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Ключ доступа") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        singleLine = true,
                        shape = MaterialTheme.shapes.small
                    )
                    // This local val shadows the error property and reads its value once for this
                    // composition. The key and QR tabs share the same error State, so a message is
                    // shown in whichever of the two tabs is open.
                    val error = error.value
                    if (!error.isNullOrBlank()) {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Needs at least one non-whitespace character. This tab uses isLoading rather
                    // than authBusy, so a busy phone request does not disable it.
                    Button(
                        onClick = { viewModel.login(key.value, base.value) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = key.value.isNotBlank() && !isLoading.value
                    ) {
                        if (isLoading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        } else {
                            Text("Войти")
                        }
                    }
                } else {
                    Text(
                        "Отсканируйте QR-код, который показывает администратор. Код одноразовый и действует 15 минут.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Only raises the showScanner flag; whatever observes that flag is responsible
                    // for showing the scanner. qrBusy disables this button as well as the sign-in
                    // button below.
                    Button(
                        onClick = { showScanner.value = true },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = !qrBusy.value
                    ) {
                        Text("Сканировать QR-код")
                    }
                    Text(
                        "Если камера не работает, вставьте ссылку или код вручную.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Input is cut to its first 400 characters, so a 500-character paste keeps
                    // only the first 400. maxLines is 2 rather than singleLine, so long links
                    // wrap.
                    OutlinedTextField(
                        value = qrToken.value,
                        onValueChange = { qrToken.value = it.take(400) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Ссылка или код") },
                        maxLines = 2,
                        shape = MaterialTheme.shapes.small
                    )
                    val error = error.value
                    if (!error.isNullOrBlank()) {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The token is passed exactly as typed, with no trimming, and unlike the other
                    // two paths no base value is sent.
                    Button(
                        onClick = { viewModel.loginWithQr(qrToken.value) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = qrToken.value.isNotBlank() && !qrBusy.value
                    ) {
                        // The same qrBusy flag that disabled the scan button also swaps this label
                        // for a spinner.
                        if (qrBusy.value) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        } else {
                            Text("Войти")
                        }
                    }
                }
            }
        }
    }
}
