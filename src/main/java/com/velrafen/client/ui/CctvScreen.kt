package com.velrafen.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velrafen.client.CctvAdminService
import com.velrafen.client.MainViewModel
import com.velrafen.client.util.openUrl
import kotlinx.coroutines.launch

/**
 * Cameras: the client's camera service and its SSO link; in admin mode also the camera services
 * of all clients with the camera server's health, an add/edit form and the camera admin link.
 */
@Composable
fun CctvScreen(viewModel: MainViewModel, snackbarHostState: SnackbarHostState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by viewModel.cctvMe.collectAsState()
    val admin by viewModel.cctvAdmin.collectAsState()
    val busy by viewModel.cctvBusy.collectAsState()
    val adminMode by viewModel.adminMode.collectAsState()

    LaunchedEffect(adminMode) {
        viewModel.loadCctvMe()
        if (adminMode) viewModel.loadCctvAdmin()
    }

    // Asks the view model for a one-time SSO address and opens it in the browser; a failure
    // shows its message.
    fun openSso(fetch: suspend () -> String) {
        scope.launch {
            runCatching { fetch() }
                .onSuccess { ctx.openUrl(it) }
                .onFailure { snackbarHostState.showSnackbar(it.message?.takeIf(String::isNotBlank) ?: "Не удалось открыть камеры") }
        }
    }

    // The edit form: id 0 adds a new service, any other id edits that one.
    var editId by rememberSaveable { mutableIntStateOf(0) }
    var formOpen by rememberSaveable { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var extKey by rememberSaveable { mutableStateOf("") }
    var clientName by rememberSaveable { mutableStateOf("") }
    var clientContact by rememberSaveable { mutableStateOf("") }
    var camerasLimit by rememberSaveable { mutableStateOf("") }
    var archiveDays by rememberSaveable { mutableStateOf("") }
    var price by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("active") }
    var cctvUsername by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }

    // A save that went through reloads the list: then the form closes. A refused save leaves the
    // list as it was and the form open with what was typed.
    LaunchedEffect(admin) {
        if (saving) { saving = false; formOpen = false }
    }

    fun openForm(s: CctvAdminService?) {
        editId = s?.id ?: 0
        extKey = s?.clientExtKey.orEmpty()
        clientName = s?.clientName.orEmpty()
        clientContact = s?.clientContact.orEmpty()
        camerasLimit = s?.camerasLimit?.toString().orEmpty()
        archiveDays = s?.archiveDays?.toString().orEmpty()
        price = s?.price?.toString().orEmpty()
        status = s?.status ?: "active"
        cctvUsername = s?.cctvUsername.orEmpty()
        note = s?.note.orEmpty()
        formOpen = true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionCard(title = "Видеонаблюдение") {
            val service = me?.service
            when {
                service != null -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text("Услуга", style = MaterialTheme.typography.titleMedium)
                        StatusPill(service.status.ifBlank { "—" }, service.status == "active")
                    }
                    InfoRow("Камер", service.camerasLimit.toString())
                    InfoRow("Архив", "${service.archiveDays} дн.")
                    InfoRow("Стоимость", formatMoney(service.price))
                    InfoRow("Логин", service.cctvUsername.ifBlank { "—" })
                    if (service.note.isNotBlank()) {
                        Text(service.note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                me == null -> Text("Загрузка…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                me?.error.orEmpty().isNotBlank() -> Text(me?.error.orEmpty(), color = MaterialTheme.colorScheme.error)
                else -> Text("Услуга не подключена", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Button(
                onClick = { openSso { viewModel.cctvSsoUrl() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = me?.service != null,
            ) { Text("Открыть камеры") }
            OutlinedButton(
                onClick = { viewModel.loadCctvMe() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Обновить") }
        }

        if (adminMode) {
            SectionCard(title = "Камеры клиентов") {
                val health = admin?.cctvHealth.orEmpty()
                val healthCode = admin?.cctvHealthCode ?: 0
                InfoRow("Сервер камер", health.ifBlank { if (healthCode > 0) "HTTP $healthCode" else "—" })
                OutlinedButton(
                    onClick = { openSso { viewModel.adminCctvSsoUrl() } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Админка камер") }
                admin?.services.orEmpty().forEach { s ->
                    Spacer(Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(s.clientName.ifBlank { s.clientExtKey }, style = MaterialTheme.typography.bodyLarge)
                            Text(
                                "${s.status} · ${s.camerasLimit} кам. · ${s.archiveDays} дн. · ${formatMoney(s.price)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        TextButton(onClick = { openForm(s) }, enabled = !busy) { Text("Изменить") }
                        TextButton(onClick = { viewModel.deleteCctvService(s.id) }, enabled = !busy) { Text("Удалить") }
                    }
                }
                if (!formOpen) {
                    Button(
                        onClick = { openForm(null) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Добавить услугу") }
                }
            }

            if (formOpen) {
                SectionCard(title = if (editId > 0) "Услуга #$editId" else "Новая услуга") {
                    CctvField("ext_key клиента", extKey) { extKey = it }
                    CctvField("Имя клиента", clientName) { clientName = it }
                    CctvField("Контакт", clientContact) { clientContact = it }
                    CctvField("Камер", camerasLimit, KeyboardType.Number) { camerasLimit = it }
                    CctvField("Дней архива", archiveDays, KeyboardType.Number) { archiveDays = it }
                    CctvField("Цена", price, KeyboardType.Decimal) { price = it }
                    CctvField("Статус", status) { status = it }
                    CctvField("Логин на сервере камер", cctvUsername) { cctvUsername = it }
                    CctvField("Заметка", note) { note = it }
                    Button(
                        onClick = {
                            viewModel.saveCctvService(
                                editId,
                                extKey,
                                clientName,
                                clientContact,
                                camerasLimit.trim().toIntOrNull() ?: 0,
                                archiveDays.trim().toIntOrNull() ?: 0,
                                price.toAmount() ?: 0.0,
                                status,
                                cctvUsername,
                                note,
                            )
                            saving = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                    ) { Text("Сохранить") }
                    TextButton(
                        onClick = { formOpen = false },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Отмена") }
                }
            }
        }
        // Room for the navigation bar that AppRoot lays over the bottom of the screen.
        Spacer(Modifier.height(72.dp))
    }
}

@Composable
private fun CctvField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}
