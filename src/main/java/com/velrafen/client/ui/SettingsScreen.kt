/*
 * Builds the settings screen as one scrolling column of SectionCard blocks for notifications,
 * updates, diagnostics, server, access and privacy. Each block reads MainViewModel state flows
 * (and VpnState.lastError) through collectAsState, so it recomposes on every emission, and sends
 * every user action back to the view model. Switch values, the URL draft and editor visibility are
 * kept in rememberSaveable so they survive configuration changes. The diagnostics text and core
 * version use plain remember and start over when the screen is recreated. Snackbars for finished
 * actions are shown from the screen's coroutine scope, because showSnackbar suspends.
 */
package com.velrafen.client.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.velrafen.client.ApiClient
import com.velrafen.client.MainViewModel
import com.velrafen.client.VpnState
import com.velrafen.client.util.openUrl
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray

/**
 * The caller supplies snackbarHostState, so messages from this screen appear in whatever host the
 * caller has placed on screen.
 */
@Composable
fun SettingsScreen(viewModel: MainViewModel, snackbarHostState: SnackbarHostState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each collected value below is read during composition, so any change in the view model
    // redraws the affected section.
    val serverUrl by viewModel.baseUrl.collectAsState()
    val accessKey by viewModel.key.collectAsState()
    val updateAvailable by viewModel.updateAvailable.collectAsState()
    val updateChecking by viewModel.updateChecking.collectAsState()
    val updateInstalling by viewModel.updating.collectAsState()
    val savedUpdate by viewModel.savedUpdate.collectAsState()
    val updateProgress by viewModel.updateProgress.collectAsState()

    // Локальный стейт для поля URL — синхронизируем с viewModel при первом входе
    var urlInput by rememberSaveable { mutableStateOf(serverUrl) }
    // The server editor starts hidden, and its open or closed state survives rotation together
    // with the URL draft.
    var showServerEditor by rememberSaveable { mutableStateOf(false) }
    // Both switches are seeded once from plain view-model properties rather than flows. After
    // that, the local copy drives the Switch, and the view model learns of a change only through
    // setPushEnabled or setAutoUpdate.
    var pushEnabled by rememberSaveable { mutableStateOf(viewModel.pushEnabled) }
    var checkUpdatesAuto by rememberSaveable { mutableStateOf(viewModel.autoUpdate) }

    // Тоггл push → запрашиваем разрешение на Android 13+.
    val pushPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // The switch turns on only when the permission is granted. On denial, both the local
            // state and the view model stay off, so the user can toggle again to be asked once
            // more.
            pushEnabled = true
            viewModel.setPushEnabled(true)
        }
    }

    // Последняя ошибка из VpnState — для диагностики.
    val vpnError by VpnState.lastError.collectAsState()
    // Captured here because composition locals can only be read during composition, not inside the
    // later click callbacks.
    val clipboard = LocalClipboardManager.current

    // Текст собранной диагностики и флаг идущего сбора.
    var diagPayload by remember { mutableStateOf("") }
    // Set before the collection coroutine starts and cleared when it returns. It both disables the
    // button and guards against a second tap.
    var diagBusy by remember { mutableStateOf(false) }

    // Holds the placeholder text until the first read finishes. A MutableState object is kept, not
    // a delegate, so the effect and the click handler can assign .value.
    val versionCoreState = remember { mutableStateOf("проверка…") }

    // runCatching turns any exception from the native core into a displayable "Недоступно: …"
    // string, so a failed read shows up in the row and is not thrown.
    fun readCoreVersion(): String = runCatching { Libv2ray.checkVersionX() }
        .getOrElse { "Недоступно: ${it.message.orEmpty()}" }

    // Keyed on Unit, so it runs once each time the screen enters composition and is not repeated
    // on recomposition. The native call runs on Dispatchers.IO, and the result is written back to
    // state afterwards.
    LaunchedEffect(Unit) {
        versionCoreState.value = withContext(Dispatchers.IO) {
            readCoreVersion()
        }
    }

    // padding is applied after verticalScroll, so the 16 dp inset scrolls together with the
    // content rather than framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionCard(
        title = "Уведомления",
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Push-уведомления", style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Коды входа и сообщения от сервиса",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The runtime permission is needed only when switching on, on API 33 (TIRAMISU) or
            // higher, and only while it is not yet granted. For example, switching on under
            // Android 12, or switching off on any version, skips the prompt and updates at once.
            Switch(
                checked = pushEnabled,
                onCheckedChange = { on ->
                    val needsPerm = on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                ctx, Manifest.permission.POST_NOTIFICATIONS,
                            ) != PackageManager.PERMISSION_GRANTED
                    if (needsPerm) {
                        // The switch is not flipped here; the launcher callback flips it only if
                        // the permission is granted.
                        pushPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        pushEnabled = on
                        viewModel.setPushEnabled(on)
                    }
                },
            )
        }
    }

    SectionCard(
        title = "Обновления",
    ) {
        // The version text is a fixed literal and is not read from the package.
        InfoRow("Версия приложения", "1.6.42 (62)")
        updateAvailable?.let {
            Text(
                "Доступна версия ${it.version}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The install and delete actions for an already downloaded file appear only while
        // savedUpdate is non-null.
        savedUpdate?.let { s ->
            Text(
                "Скачано: ${s.version} · ${mb(s.size)} МБ · " +
                    "папка «Загрузки/ProxyManager». После установки файл удалится автоматически.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = { viewModel.installSavedUpdate() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Установить скачанное обновление") }
            OutlinedButton(
                onClick = { viewModel.deleteSavedUpdate() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Удалить обновление") }
        }
        if (updateProgress.running) {
            // percent is treated as 0 to 100 and scaled to the 0 to 1 fraction the indicator
            // expects, so 45 becomes 0.45.
            LinearProgressIndicator(
                progress = { updateProgress.percent / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
            // A total of 0 or less means the size is unknown, so only the downloaded amount is
            // shown. With downloaded 5242880 and total 10485760, the text reads "Загрузка… 50%
            // (5.0 из 10.0 МБ)", using the locale's decimal separator.
            val phase = if (updateProgress.total > 0) {
                "Загрузка… ${updateProgress.percent}% " +
                    "(${mb(updateProgress.downloaded)} " +
                    "из ${mb(updateProgress.total)} МБ)"
            } else {
                "Загрузка… ${mb(updateProgress.downloaded)} МБ"
            }
            Text(phase, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Автообновление", style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Проверять обновления при запуске",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = checkUpdatesAuto,
                onCheckedChange = {
                    checkUpdatesAuto = it
                    viewModel.setAutoUpdate(it)
                },
            )
        }
        // Enabled only when there is something to install (an available or a saved update) and
        // neither a download nor an install is in progress.
        Button(
            onClick = { viewModel.installUpdate() },
            modifier = Modifier.fillMaxWidth(),
            enabled = (updateAvailable != null || savedUpdate != null) &&
                !updateProgress.running && !updateInstalling,
        ) {
            // The branches are checked in order, so a running download label wins over the
            // saved-update label even while savedUpdate is set.
            Text(when {
                updateProgress.running -> "Загрузка… ${updateProgress.percent}%"
                savedUpdate != null -> "Установить скачанное обновление"
                else -> "Установить обновление"
            })
        }
        OutlinedButton(
            onClick = { viewModel.checkForUpdate() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !updateChecking,
        ) {
            Text(if (updateChecking) "Проверяем…" else "Проверить обновления")
        }
        // This indicator has no progress value, so it animates indefinitely while the check runs.
        if (updateChecking) {
            Spacer(Modifier.height(10.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
            Text(
                "Ищем новую версию на сервере…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "APK сохраняется в «Загрузки/ProxyManager». " +
                "Загрузка идёт в фоне и не прерывается, если свернуть приложение. " +
                "Старые копии удаляются автоматически.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    SectionCard(
        title = "Диагностика",
    ) {
        InfoRow("Версия ядра Xray", versionCoreState.value)
        // A blank error string, including whitespace only, is shown as "нет".
        InfoRow(
            "Последняя ошибка VPN",
            vpnError.ifBlank { "нет" },
        )
        // Unlike the first load, this re-read calls the native core directly on the main thread.
        // The snackbar then reports the value just stored.
        OutlinedButton(
            onClick = {
                versionCoreState.value = readCoreVersion()
                scope.launch {
                    snackbarHostState.showSnackbar(
                        "Версия ядра: ${versionCoreState.value}",
                        withDismissAction = true,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Обновить версию ядра") }

        Spacer(Modifier.height(8.dp))

        // The early return backs up enabled = !diagBusy, so taps that arrive before recomposition
        // disables the button do not start a second collection.
        Button(
            onClick = {
                if (diagBusy) return@Button
                diagBusy = true
                scope.launch {
                    val payload = viewModel.collectDiagnostics()
                    diagPayload = payload
                    diagBusy = false
                    // diagBusy is cleared before this call because showSnackbar suspends until the
                    // snackbar is dismissed or times out. Clearing it afterwards would keep the
                    // button disabled that long.
                    snackbarHostState.showSnackbar(
                        "Диагностика собрана (${payload.length} симв.).",
                        withDismissAction = true,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !diagBusy,
        ) { Text(if (diagBusy) "Собираем…" else "Сформировать диагностику") }

        if (diagBusy) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // The dump field is read-only and ignores edits. It appears only after a non-blank payload
        // has been collected, and it grows from 140 to 320 dp before scrolling internally.
        if (diagPayload.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = diagPayload,
                onValueChange = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp, max = 320.dp),
                readOnly = true,
                textStyle = MaterialTheme.typography.bodySmall,
                label = { Text("Последний дамп") },
            )
            Spacer(Modifier.height(8.dp))
            // This copies the currently held payload. A snackbar confirms the copy, since the
            // clipboard gives no visible feedback.
            OutlinedButton(
                onClick = {
                    clipboard.setText(AnnotatedString(diagPayload))
                    scope.launch {
                        snackbarHostState.showSnackbar("Скопировано в буфер.")
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Скопировать ещё раз") }
        }
    }

    SectionCard(
        title = "Сервер",
    ) {
        InfoRow("Адрес", serverUrl)
        // The cabinet link is derived from the saved serverUrl, not from an unsaved draft in the
        // editor.
        OutlinedButton(
            onClick = { ctx.openUrl(ApiClient.webCabinetUrl(serverUrl)) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Открыть веб-кабинет") }
        TextButton(
            onClick = { showServerEditor = !showServerEditor },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (showServerEditor) "Скрыть настройки сервера" else "Изменить адрес сервера") }

        if (showServerEditor) {
            OutlinedTextField(
                value = urlInput,
                onValueChange = { urlInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL сервера") },
                singleLine = true,
                shape = MaterialTheme.shapes.small,
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                ),
            )
            Spacer(Modifier.height(8.dp))
            // The draft is passed to setBaseUrl as typed, and the editor closes. The button stays
            // disabled while the draft is blank or whitespace only.
            Button(
                onClick = {
                    viewModel.setBaseUrl(urlInput)
                    showServerEditor = false
                    scope.launch {
                        snackbarHostState.showSnackbar("Адрес сервера сохранён.")
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = urlInput.isNotBlank(),
            ) { Text("Сохранить") }
        }
    }

    SectionCard(
        title = "Доступ",
    ) {
        InfoRow("Сохранённый ключ", accessKey.maskKey())
        // Clearing the key is marked with the error color, but it runs immediately with no
        // confirmation step.
        OutlinedButton(
            onClick = { viewModel.clearKey() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) {
            Text("Удалить сохранённый ключ")
        }
    }

    SectionCard(
        title = "Конфиденциальность",
    ) {
        Text(
            "Ключ доступа хранится локально на устройстве " +
                "в приватных настройках приложения. Он используется для проверки подписки и " +
                "выдачи профиля подключения.\n\n" +
                "Храните ключ в недоступном месте. Если ключ скомпрометирован — обратитесь в " +
                "поддержку сервиса для перевыпуска. Не передавайте ключ третьим лицам.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // AppRoot's navigation bar lies over the bottom of the screen; the last line scrolls above it.
    Spacer(Modifier.height(72.dp))
}
}

/**
 * Converts bytes to mebibytes with one decimal place, formatted in the default locale. For
 * example, 1572864 gives "1.5", or "1,5" under a Russian locale.
 */
private fun mb(bytes: Long): String =
    String.format(Locale.getDefault(), "%.1f", bytes / 1024.0 / 1024.0)
