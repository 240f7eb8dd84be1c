/*
 * Composables for the admin panel. AdminScreen keeps the index of the selected tab and draws the
 * matching tab inside one scrolling column. Each tab reads view-model StateFlows through
 * collectAsState and sends the admin's edits back as view-model calls, so a server reply shows up
 * once the view model updates those flows. Most tabs share adminBusy to disable their action
 * buttons; the servers and deployer tabs use their own busy flags. Form text lives in MutableState
 * fields; some are saveable, and some are seeded again from server data whenever that data
 * changes.
 */
package com.velrafen.client.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velrafen.client.MainViewModel
import com.velrafen.client.MarketingSettings
import com.velrafen.client.QrCode
import com.velrafen.client.core.DeployerClient
import com.velrafen.client.util.openUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The position of a title in this list is the value stored in the tab state, and the when in
 * AdminScreen matches on that value. Reordering the list means changing the numbers in that when
 * and the two TAB_ constants. The ten titles give indexes 0 to 9, and 9 falls through to the else
 * branch, the deployer tab.
 */
private val adminTabs = listOf(
    "Обзор", "Клиенты", "Платежи", "Поддержка", "Маршруты",
    "Маркетинг", "Услуги", "Почтовый сервис", "Серверы", "Деплой",
)
/**
 * This is a named index because code outside the when switches to this tab: a client's write
 * action from the clients tab moves to support. It must stay equal to the clients tab's position
 * in adminTabs.
 */
private const val TAB_CLIENTS = 1
/**
 * This must stay equal to the support tab's position in adminTabs (3). The focus effect, the
 * polling loop and the clients tab's write callback all switch to or test this value.
 */
private const val TAB_SUPPORT = 3

/** The admin panel: one tab per admin job, each joining the view model's admin functions. */
@Composable
fun AdminScreen(viewModel: MainViewModel, snackbarHostState: SnackbarHostState) {
    // The tab is held with rememberSaveable, so the selected tab survives activity recreation. It
    // starts on the overview, index 0.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    // This scope belongs to the composition. Coroutines launched through it from the mail and
    // deployer tabs are cancelled when AdminScreen leaves the screen.
    val scope = rememberCoroutineScope()
    // Holds a client id. Only values above zero are treated as a pending request to open that
    // client's thread.
    val focus by viewModel.adminFocusThread.collectAsState()

    // The Unit key makes these loaders run once each time AdminScreen enters composition, in the
    // order written, whatever tab is shown.
    LaunchedEffect(Unit) {
        viewModel.loadAdmin()
        viewModel.loadAdminServices()
        viewModel.loadMailService()
        viewModel.loadAdminSupport()
        viewModel.loadAdminMailMailboxes()
    }
    // A notification asked for a client's thread: open it on the support tab, then clear the ask.
    LaunchedEffect(focus) {
        // The thread is opened before consumeAdminFocus. Clearing the request lets a later
        // notification for the same client change the key again; a StateFlow holding an equal
        // value would not emit, so the effect would not run. When the cleared value arrives, the
        // effect runs again and skips this branch.
        if (focus > 0) {
            tab.intValue = TAB_SUPPORT
            viewModel.openAdminThread(focus)
            viewModel.consumeAdminFocus()
        }
    }
    // While the support tab is shown, new messages are fetched every 10 seconds.
    LaunchedEffect(tab.intValue) {
        // The effect is keyed on the tab, so switching tabs cancels the running loop and starts a
        // new one. On any tab other than support, the loop body never runs. The first fetch comes
        // 10 seconds after the support tab opens, not at once.
        while (tab.intValue == TAB_SUPPORT) {
            delay(10_000)
            viewModel.loadAdminSupport()
        }
    }

    // AppRoot's navigation bar (80 dp) lies over the bottom of the screen; the panel ends above it,
    // so its last fields and buttons can be scrolled into sight.
    Column(Modifier.fillMaxSize().padding(bottom = 80.dp)) {
        // selectedTabIndex follows the saved state, and each Tab writes its own index back on
        // click. Moving the indicator and swapping the content below both come from that one
        // value.
        ScrollableTabRow(selectedTabIndex = tab.intValue, edgePadding = 8.dp) {
            adminTabs.forEachIndexed { index, title ->
                Tab(selected = tab.intValue == index, onClick = { tab.intValue = index }, text = { Text(title) })
            }
        }
        // Every tab is a ColumnScope extension, so it adds its cards directly to this column. The
        // column provides the scrolling and the 12 dp spacing between them.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Plain numbers and the TAB_ constants must both match positions in adminTabs. Only
            // the clients and support tabs get named constants because other code refers to them.
            when (tab.intValue) {
                0 -> OverviewTab(viewModel)
                TAB_CLIENTS -> ClientsTab(viewModel, onWrite = { tab.intValue = TAB_SUPPORT })
                2 -> PaymentsTab(viewModel)
                TAB_SUPPORT -> SupportTab(viewModel)
                4 -> RoutingTab(viewModel)
                5 -> MarketingTab(viewModel)
                6 -> ServicesTab(viewModel)
                // Only the mail tab and the deployer tab receive the shared scope; the mail tab
                // also gets the snackbar host so it can report failures.
                7 -> MailServiceTab(viewModel, scope, snackbarHostState)
                8 -> ServersTab(viewModel)
                else -> DeployerTab(viewModel, scope)
            }
        }
    }
}

/**
 * Text field bound straight to a MutableState, writing every keystroke back. The text is kept
 * exactly as typed; callers trim it or parse it when they read it.
 */
@Composable
private fun Field(state: MutableState<String>, label: String, modifier: Modifier = Modifier.fillMaxWidth()) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
    )
}

/**
 * Calls decide(true) for approve and decide(false) for reject. Both buttons are disabled while
 * busy so a decision cannot be sent twice while a request is running.
 */
@Composable
private fun ApproveOrReject(busy: Boolean, decide: (Boolean) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { decide(true) }, enabled = !busy) { Text("Одобрить") }
        OutlinedButton(onClick = { decide(false) }, enabled = !busy) { Text("Отклонить") }
    }
}

/**
 * Small, muted secondary text, used in every tab for subtitles and empty-list notices.
 */
@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Statistics come from adminStats and are always shown. The four overview rows appear only after
 * adminOverview has loaded, because that flow may be null. The phone field is saveable, so typed
 * text survives recreation.
 */
@Composable
private fun ColumnScope.OverviewTab(viewModel: MainViewModel) {
    val stats by viewModel.adminStats.collectAsState()
    val overview by viewModel.adminOverview.collectAsState()
    val busy by viewModel.adminBusy.collectAsState()
    val phone = rememberSaveable { mutableStateOf("") }

    SectionCard(title = "Статистика") {
        InfoRow("Клиентов", "${stats.total}")
        InfoRow("Активных", "${stats.active}")
        InfoRow("Онлайн", "${stats.online}")
        InfoRow("Балансы", formatMoney(stats.balances))
        InfoRow("Выручка", formatMoney(stats.revenue))
        InfoRow("Платежей на проверке", "${stats.pendingPayments}")
        InfoRow("Истекают", "${stats.expiring}")
        InfoRow("Трафик", "${formatGbShort(stats.trafficGb)} ГБ")
        overview?.let {
            InfoRow("Непрочитанных в поддержке", "${it.supportUnread}")
            InfoRow("Маршрутов на решении", "${it.routingPending}")
            InfoRow("Предложений приложений", "${it.appSuggestions}")
            InfoRow("Заявок на услуги", "${it.serviceRequestsPending}")
        }
        OutlinedButton(onClick = { viewModel.loadAdmin() }) { Text("Обновить") }
    }
    SectionCard(title = "Выдать права администратора") {
        Field(phone, "Телефон")
        // Sends the phone exactly as typed, without trimming. The field is not cleared after the
        // call.
        Button(onClick = { viewModel.grantAdmin(phone.value) }, enabled = !busy) { Text("Выдать права") }
    }
    // This button follows adminBusy like the grant button, so the admin cannot leave admin mode
    // while a request is running.
    OutlinedButton(onClick = { viewModel.exitAdmin() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        Text("Выйти из режима администратора")
    }
}

/**
 * Contains a search card, a form to create a client, the client list, and a dialog for whichever
 * client is selected. That dialog can open top-up and delete confirmations, and the QR dialog at
 * the end shows a login ticket. Flags that open dialogs use remember, so they close on recreation;
 * the saveable selectedId reopens the client dialog.
 */
@Composable
private fun ColumnScope.ClientsTab(viewModel: MainViewModel, onWrite: () -> Unit) {
    val clients by viewModel.adminClients.collectAsState()
    val plans by viewModel.adminPlans.collectAsState()
    val busy by viewModel.adminBusy.collectAsState()
    val qrTicket by viewModel.qrTicket.collectAsState()
    val qrBusy by viewModel.qrBusy.collectAsState()
    val clipboard = LocalClipboardManager.current

    val query = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val limitGb = rememberSaveable { mutableStateOf("") }
    val balance = rememberSaveable { mutableStateOf("") }
    // A value of 0 means "no plan"; the first menu item sets it back to 0. The button label looks
    // up the plan with this id in the loaded plans and falls back to the no-plan text when none
    // matches.
    val planId = rememberSaveable { mutableIntStateOf(0) }
    val createPlanOpen = remember { mutableStateOf(false) }
    // A value of 0 means no client dialog is open; clicking a card stores that client's id.
    val selectedId = rememberSaveable { mutableIntStateOf(0) }
    val topUpVisible = remember { mutableStateOf(false) }
    // The amount is cleared only after a top-up is confirmed. Cancelling keeps the text for the
    // next time the dialog opens.
    val topUpAmount = remember { mutableStateOf("") }
    val planOpen = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }

    SectionCard(title = "Поиск") {
        Field(query, "Имя, телефон или ключ")
        // The query is trimmed before it is sent. Search results replace the list through
        // adminClients.
        Button(onClick = { viewModel.loadAdminClients(query.value.trim()) }) { Text("Найти") }
    }
    SectionCard(title = "Новый клиент") {
        Field(name, "Имя")
        Field(phone, "Телефон")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(limitGb, "Лимит, ГБ", Modifier.weight(1f))
            Field(balance, "Баланс, ₽", Modifier.weight(1f))
        }
        Box {
            OutlinedButton(onClick = { createPlanOpen.value = true }) {
                Text("Тариф: " + (plans.firstOrNull { it.id == planId.intValue }?.name ?: "без тарифа"))
            }
            DropdownMenu(expanded = createPlanOpen.value, onDismissRequest = { createPlanOpen.value = false }) {
                DropdownMenuItem(text = { Text("без тарифа") }, onClick = { planId.intValue = 0; createPlanOpen.value = false })
                plans.forEach { p ->
                    DropdownMenuItem(text = { Text(p.name) }, onClick = { planId.intValue = p.id; createPlanOpen.value = false })
                }
            }
        }
        // The limit and balance are parsed with toAmount, and a blank or unparsable value is sent
        // as 0.0. For example, an empty limit field creates the client with limit 0.0. planId is
        // sent as it is, so 0 creates the client without a plan.
        Button(
            onClick = {
                viewModel.adminCreateClient(
                    name.value.trim(), phone.value.trim(),
                    limitGb.value.toAmount() ?: 0.0, balance.value.toAmount() ?: 0.0, planId.intValue,
                )
            },
            enabled = !busy,
        ) { Text("Создать") }
    }

    if (clients.isEmpty()) Hint("Клиентов нет")
    clients.forEach { c ->
        Card(Modifier.fillMaxWidth().clickable { selectedId.intValue = c.id }) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank name falls back to "Client #id", the same label the delete
                    // confirmation uses.
                    Text(c.name.ifBlank { "Клиент #${c.id}" }, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    StatusPill(if (c.enabled) "активен" else "отключён", c.enabled)
                }
                // Blank parts are dropped before joining, so no stray separators appear. For
                // example, phone "" and plan "Base" give just "Base".
                Hint(listOf(c.phone, c.plan).filter { it.isNotBlank() }.joinToString(" · "))
                Text(
                    "Баланс: ${formatMoney(c.balance)} · ${formatGbShort(c.usedGb)} из ${formatGbShort(c.limitGb)} ГБ",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // The dialog follows the client in the list, so an action's reply shows in it at once.
    val selected = clients.firstOrNull { it.id == selectedId.intValue }
    // The client is found again in the current list on every recomposition, so refreshed data
    // shows in the dialog. If the client is no longer in the list, the dialog and its alerts stop
    // being drawn while selectedId keeps its value.
    if (selected != null) {
        // Keyed by client id: opening another client resets the phone field to that client's
        // phone, but a refresh of the same client keeps what the admin typed.
        val dialogPhone = remember(selected.id) { mutableStateOf(selected.phone) }
        // Binds the selected id, so the dialog and the alerts send only the action and its
        // arguments, in the order amount, days, new phone, plan, on. Arguments an action does not
        // use are passed as null.
        val onAction: (String, Double?, Int?, String?, Int?, Boolean?) -> Unit = { action, amount, days, newPhone, plan, on ->
            viewModel.adminClientAction(selected.id, action, amount, days, newPhone, plan, on)
        }
        // Dismissing the dialog only resets selectedId; the top-up and delete flags are left as
        // they are.
        Dialog(onDismissRequest = { selectedId.intValue = 0 }) {
            Card {
                // topUpVisible and confirmDelete are handed to the dialog content and are also
                // read by the two alerts below. Setting them to true inside the dialog therefore
                // opens those alerts, which are drawn after the Dialog.
                ClientDialogContent(
                    client = selected,
                    busy = busy,
                    onWrite = {
                        viewModel.openAdminThread(selected.id)
                        selectedId.intValue = 0
                        onWrite()
                    },
                    onDismiss = { selectedId.intValue = 0 },
                    clipboard = clipboard,
                    onAction = onAction,
                    topUpVisible = topUpVisible,
                    onQr = { viewModel.adminMakeQr(selected.id) },
                    planOpen = planOpen,
                    plans = plans,
                    confirmDelete = confirmDelete,
                    phone = dialogPhone,
                )
            }
        }
        // The top-up amount is passed through toAmount and may be null when the text does not
        // parse; it is sent that way. The alert closes and clears the field right after the call.
        if (topUpVisible.value) {
            AlertDialog(
                onDismissRequest = { topUpVisible.value = false },
                title = { Text("Пополнить баланс") },
                text = { Field(topUpAmount, "Сумма, ₽") },
                confirmButton = {
                    TextButton(onClick = {
                        onAction("topup", topUpAmount.value.toAmount(), null, null, null, null)
                        topUpVisible.value = false
                        topUpAmount.value = ""
                    }, enabled = !busy) { Text("Пополнить") }
                },
                dismissButton = { TextButton(onClick = { topUpVisible.value = false }) { Text("Отмена") } },
            )
        }
        // After the delete action, selectedId is reset so the client dialog closes at once rather
        // than waiting for the list to drop the client.
        if (confirmDelete.value) {
            AlertDialog(
                onDismissRequest = { confirmDelete.value = false },
                title = { Text("Удалить клиента?") },
                text = { Text(selected.name.ifBlank { "Клиент #${selected.id}" } + " будет удалён вместе с ключом.") },
                confirmButton = {
                    TextButton(onClick = {
                        onAction("delete", null, null, null, null, null)
                        confirmDelete.value = false
                        selectedId.intValue = 0
                    }, enabled = !busy) { Text("Удалить") }
                },
                dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Отмена") } },
            )
        }
    }

    // The login QR of a client just created or asked for from its dialog.
    val ticket = qrTicket
    // The dialog appears while qrBusy is true, showing a spinner because there is no ticket yet,
    // and it stays once a ticket arrives. Closing it in either state calls clearQrTicket.
    if (ticket != null || qrBusy) {
        AlertDialog(
            onDismissRequest = { viewModel.clearQrTicket() },
            title = { Text("QR для входа" + (ticket?.client?.name?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (ticket == null) {
                        CircularProgressIndicator()
                    } else {
                        // The bitmap is remembered per URL, so the QR code is not rebuilt on every
                        // recomposition. When QrCode.bitmap returns null, only the URL text is
                        // shown.
                        val bitmap = remember(ticket.url) { QrCode.bitmap(ticket.url) }
                        if (bitmap != null) {
                            Image(bitmap.asImageBitmap(), contentDescription = "QR-код для входа", modifier = Modifier.size(240.dp))
                        }
                        Text(ticket.url, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.clearQrTicket() }) { Text("Закрыть") } },
        )
    }
}

/**
 * Lists payments waiting for review, each with approve and reject buttons. A blank client name
 * falls back to the payment's phone.
 */
@Composable
private fun ColumnScope.PaymentsTab(viewModel: MainViewModel) {
    val payments by viewModel.adminPayments.collectAsState()
    val busy by viewModel.adminBusy.collectAsState()

    OutlinedButton(onClick = { viewModel.loadAdminPayments() }) { Text("Обновить") }
    if (payments.isEmpty()) Hint("Нет платежей на проверке")
    payments.forEach { p ->
        SectionCard {
            Text("${p.clientName.ifBlank { p.phone }} · ${formatMoney(p.amount)}", style = MaterialTheme.typography.titleSmall)
            Hint(listOf(p.source, p.phone, p.createdAt).filter { it.isNotBlank() }.joinToString(" · "))
            ApproveOrReject(busy) { viewModel.adminDecidePayment(p.id, it) }
        }
    }
}

/**
 * The chat card appears only while adminThreadId is above zero. The thread's title comes from
 * overview.threads matched by clientId, and its messages come from the adminMessages map keyed by
 * that same client id. The thread list and the broadcast form are always shown.
 */
@Composable
private fun ColumnScope.SupportTab(viewModel: MainViewModel) {
    val overview by viewModel.adminOverview.collectAsState()
    val messages by viewModel.adminMessages.collectAsState()
    val threadId by viewModel.adminThreadId.collectAsState()
    val busy by viewModel.adminBusy.collectAsState()
    val reply = rememberSaveable { mutableStateOf("") }
    val title = rememberSaveable { mutableStateOf("") }
    val body = rememberSaveable { mutableStateOf("") }

    if (threadId > 0) {
        val thread = overview?.threads?.firstOrNull { it.clientId == threadId }
        // A blank name, or a thread missing from the overview, falls back to "client #id".
        SectionCard(title = "Чат: " + (thread?.name?.ifBlank { null } ?: "клиент #$threadId")) {
            val list = messages[threadId].orEmpty()
            if (list.isEmpty()) Hint("Сообщений нет")
            list.forEach { m ->
                val fromClient = m.author == "client"
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (fromClient) Alignment.Start else Alignment.End) {
                    Hint(if (fromClient) "Клиент" else "Поддержка")
                    Text(m.body, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Field(reply, "Ответ")
            // The reply field is cleared as soon as replyAdmin is called, and the text is sent
            // untrimmed. The button is disabled while adminBusy is true.
            Button(onClick = {
                viewModel.replyAdmin(threadId, reply.value)
                reply.value = ""
            }, enabled = !busy) { Text("Ответить") }
        }
    }
    SectionCard(title = "Обращения") {
        val threads = overview?.threads.orEmpty()
        if (threads.isEmpty()) Hint("Обращений нет")
        threads.forEach { t ->
            Row(
                Modifier.fillMaxWidth().clickable { viewModel.openAdminThread(t.clientId) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // The label falls back from name to phone, and then to "Client #id" when both
                    // are blank.
                    Text(t.name.ifBlank { t.phone.ifBlank { "Клиент #${t.clientId}" } }, style = MaterialTheme.typography.titleSmall)
                    Hint(t.lastBody)
                }
                // The unread badge is shown only when the count is above zero.
                if (t.unread > 0) StatusPill("${t.unread}", true)
            }
        }
        OutlinedButton(onClick = { viewModel.loadAdminSupport() }) { Text("Обновить") }
    }
    SectionCard(title = "Рассылка всем") {
        Field(title, "Заголовок")
        Field(body, "Текст")
        // Title and text are trimmed before sending. The fields keep their text after sending.
        Button(onClick = { viewModel.adminBroadcast(title.value.trim(), body.value.trim()) }, enabled = !busy) { Text("Отправить") }
    }
}

/**
 * Has three sections: pending routing requests, apps that bypass the VPN, and app suggestions from
 * clients. The bypass and suggestion sections each use the shared busy flag.
 */
@Composable
private fun ColumnScope.RoutingTab(viewModel: MainViewModel) {
    val pending by viewModel.routingPending.collectAsState()
    val bypass by viewModel.bypassPackages.collectAsState()
    val suggestions by viewModel.appSuggestions.collectAsState()
    val busy by viewModel.adminBusy.collectAsState()
    val pkg = rememberSaveable { mutableStateOf("") }
    val label = rememberSaveable { mutableStateOf("") }

    Text("Запросы маршрутизации", style = MaterialTheme.typography.titleMedium)
    if (pending.isEmpty()) Hint("Новых запросов нет")
    pending.forEach { r ->
        Card(Modifier.fillMaxWidth()) { RoutingRequestContent(r, viewModel::decideRouting, busy) }
    }
    SectionCard(title = "Приложения в обход VPN") {
        bypass.forEach { b ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(b.label.ifBlank { b.packageName }, style = MaterialTheme.typography.bodyMedium)
                    Hint(b.packageName + if (b.builtin) " · встроенное" else "")
                }
                // The switch sends the package's current label back with the new on/off value, so
                // toggling does not wipe the label.
                Switch(checked = b.enabled, onCheckedChange = { viewModel.setBypassPackage(b.packageName, it, b.label) }, enabled = !busy)
                TextButton(onClick = { viewModel.removeBypassPackage(b.packageName) }, enabled = !busy) { Text("Убрать") }
            }
        }
        Field(pkg, "Пакет, например com.bank.app")
        Field(label, "Название")
        // Adds the package enabled; the package name is sent untrimmed and the label trimmed. Both
        // fields keep their text afterwards.
        Button(onClick = { viewModel.setBypassPackage(pkg.value, true, label.value.trim()) }, enabled = !busy) { Text("Добавить") }
    }
    SectionCard(title = "Предложения приложений") {
        if (suggestions.isEmpty()) Hint("Предложений нет")
        suggestions.forEach { s ->
            Text(s.label.ifBlank { s.packageName }, style = MaterialTheme.typography.titleSmall)
            // Blank parts of the suggestion's details are dropped before joining with separators.
            Hint(listOf(s.packageName, s.clientName, s.status, s.note).filter { it.isNotBlank() }.joinToString(" · "))
            ApproveOrReject(busy) { viewModel.decideAppSuggestion(s.id, it) }
        }
    }
}

/**
 * Edits the marketing settings and promo codes. The settings form is seeded from the server copy
 * and sent back as a single JSON object on save; promo codes are created and toggled one by one.
 */
@Composable
private fun ColumnScope.MarketingTab(viewModel: MainViewModel) {
    val marketing by viewModel.adminMarketing.collectAsState()
    val busy by viewModel.adminBusy.collectAsState()
    // Until marketing has loaded, the form is seeded from a default MarketingSettings().
    val s = marketing?.settings ?: MarketingSettings()
    // The form is seeded again whenever the server returns other settings.
    val bannerEnabled = remember(s) { mutableStateOf(s.bannerEnabled) }
    val bannerTitle = remember(s) { mutableStateOf(s.bannerTitle) }
    val bannerText = remember(s) { mutableStateOf(s.bannerText) }
    val bannerButton = remember(s) { mutableStateOf(s.bannerButton) }
    val bannerUrl = remember(s) { mutableStateOf(s.bannerUrl) }
    val promoEnabled = remember(s) { mutableStateOf(s.promoEnabled) }
    val referralEnabled = remember(s) { mutableStateOf(s.referralEnabled) }
    // Bonuses are shown through formatGbShort and parsed back with toAmount when saved.
    val inviterBonus = remember(s) { mutableStateOf(formatGbShort(s.inviterBonus)) }
    val inviteeBonus = remember(s) { mutableStateOf(formatGbShort(s.inviteeBonus)) }
    // The promo form is saveable and does not depend on s, so a settings reload leaves it
    // untouched.
    val code = rememberSaveable { mutableStateOf("") }
    val amount = rememberSaveable { mutableStateOf("") }
    val maxUses = rememberSaveable { mutableStateOf("") }
    val days = rememberSaveable { mutableStateOf("") }

    SectionCard(title = "Настройки") {
        Toggle("Баннер", bannerEnabled)
        Field(bannerTitle, "Заголовок баннера")
        Field(bannerText, "Текст баннера")
        Field(bannerButton, "Кнопка баннера")
        Field(bannerUrl, "Ссылка баннера")
        Toggle("Промокоды", promoEnabled)
        Toggle("Реферальная программа", referralEnabled)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(inviterBonus, "Бонус пригласившему", Modifier.weight(1f))
            Field(inviteeBonus, "Бонус приглашённому", Modifier.weight(1f))
        }
        // Text fields are trimmed; the toggles are sent as booleans. A bonus that does not parse
        // falls back to the server's current value in s, so clearing the field leaves that bonus
        // unchanged.
        Button(onClick = {
            viewModel.saveAdminMarketing(
                JSONObject()
                    .put("banner_enabled", bannerEnabled.value)
                    .put("banner_title", bannerTitle.value.trim())
                    .put("banner_text", bannerText.value.trim())
                    .put("banner_button", bannerButton.value.trim())
                    .put("banner_url", bannerUrl.value.trim())
                    .put("promo_enabled", promoEnabled.value)
                    .put("referral_enabled", referralEnabled.value)
                    .put("inviter_bonus", inviterBonus.value.toAmount() ?: s.inviterBonus)
                    .put("invitee_bonus", inviteeBonus.value.toAmount() ?: s.inviteeBonus),
            )
        }, enabled = !busy) { Text("Сохранить") }
        marketing?.let { Hint("Приглашений всего: ${it.referralTotal}") }
    }
    SectionCard(title = "Новый промокод") {
        Field(code, "Код")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(amount, "Сумма, ₽", Modifier.weight(1f))
            Field(maxUses, "Использований", Modifier.weight(1f))
            Field(days, "Дней", Modifier.weight(1f))
        }
        // The code is trimmed. A blank or unparsable amount, use count or day count becomes 0. The
        // list below shows a maxUses of 0 as unlimited.
        Button(onClick = {
            viewModel.createPromo(
                code.value.trim(), amount.value.toAmount() ?: 0.0,
                maxUses.value.trim().toIntOrNull() ?: 0, days.value.trim().toIntOrNull() ?: 0,
            )
        }, enabled = !busy) { Text("Создать промокод") }
    }
    SectionCard(title = "Промокоды") {
        val promos = marketing?.promos.orEmpty()
        if (promos.isEmpty()) Hint("Промокодов нет")
        promos.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(p.code, style = MaterialTheme.typography.titleSmall)
                    // Example: usedCount 3 with maxUses 0 shows "3/∞", and with maxUses 5 shows
                    // "3/5". An expired code gets an extra suffix.
                    Hint(
                        "${formatGbShort(p.value)} ${p.kind} · ${p.usedCount}/${if (p.maxUses > 0) "${p.maxUses}" else "∞"}" +
                            if (p.expired) " · истёк" else "",
                    )
                }
                Switch(checked = p.enabled, onCheckedChange = { viewModel.setPromo(p.id, it) }, enabled = !busy)
                TextButton(onClick = { viewModel.removePromo(p.id) }, enabled = !busy) { Text("Удалить") }
            }
        }
    }
}

/**
 * The switch changes only the local state. Marketing toggles reach the server only when the
 * settings are saved.
 */
@Composable
private fun Toggle(label: String, state: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}

/**
 * busy is kept as a State rather than read through by, so ServiceRequestCardContent receives the
 * State and reads the value itself.
 */
@Composable
private fun ColumnScope.ServicesTab(viewModel: MainViewModel) {
    val services by viewModel.adminServices.collectAsState()
    val busy = viewModel.adminBusy.collectAsState()

    OutlinedButton(onClick = { viewModel.loadAdminServices() }) { Text("Обновить") }
    val requests = services?.requests.orEmpty()
    if (requests.isEmpty()) Hint("Заявок нет")
    requests.forEach { item ->
        Card(Modifier.fillMaxWidth()) { ServiceRequestCardContent(item, viewModel, busy) }
    }
}

/**
 * The mail tab's button opens webmail as the admin, followed by cards for domains, adding a domain
 * and mailboxes. Domain and mailbox edits go through the view model and are reflected through
 * mailService and adminMailboxes.
 */
@Composable
private fun ColumnScope.MailServiceTab(viewModel: MainViewModel, scope: CoroutineScope, snackbarHostState: SnackbarHostState) {
    val service by viewModel.mailService.collectAsState()
    val mailboxes by viewModel.adminMailboxes.collectAsState()
    val busy by viewModel.adminBusy.collectAsState()
    val context = LocalContext.current
    val domain = rememberSaveable { mutableStateOf("") }
    val clientName = rememberSaveable { mutableStateOf("") }
    val clientContact = rememberSaveable { mutableStateOf("") }
    val note = rememberSaveable { mutableStateOf("") }
    val price = rememberSaveable { mutableStateOf("") }
    val query = rememberSaveable { mutableStateOf("") }
    val clientFilter = rememberSaveable { mutableStateOf("") }

    // Runs in the screen's scope because adminMailSsoUrl is called inside a coroutine. Any
    // exception becomes a snackbar, and a null or blank message falls back to a fixed text.
    Button(onClick = {
        scope.launch {
            runCatching { viewModel.adminMailSsoUrl() }
                .onSuccess { context.openUrl(it) }
                .onFailure { snackbarHostState.showSnackbar(it.message?.ifBlank { null } ?: "Не удалось открыть веб-почту") }
        }
    }, modifier = Modifier.fillMaxWidth()) { Text("Открыть веб-почту как администратор") }

    SectionCard(title = "Домены") {
        val domains = service?.domains.orEmpty()
        if (domains.isEmpty()) Hint("Доменов нет")
        domains.forEach { d ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(d.domain, style = MaterialTheme.typography.titleSmall)
                    Hint(listOf(d.status, d.clientName, d.clientContact, formatMoney(d.price)).filter { it.isNotBlank() }.joinToString(" · "))
                }
                // Deletes by domain id and is disabled while adminBusy is true.
                TextButton(onClick = { viewModel.deleteMailDomain(d.id) }, enabled = !busy) { Text("Удалить") }
            }
            // Each record of the domain is shown on its own line as type, host, arrow, value.
            d.records.forEach { r -> Hint("${r.type} ${r.host} → ${r.value}") }
        }
    }
    SectionCard(title = "Добавить домен") {
        Field(domain, "Домен")
        Field(clientName, "Клиент")
        Field(clientContact, "Контакт")
        Field(note, "Заметка")
        Field(price, "Цена, ₽")
        // A new domain is always sent with status "pending". The price is parsed with toAmount,
        // defaulting to 0.0; the other fields are sent untrimmed.
        Button(onClick = {
            viewModel.addMailDomain(domain.value, clientName.value, clientContact.value, note.value, "pending", price.value.toAmount() ?: 0.0)
        }, enabled = !busy) { Text("Добавить домен") }
    }
    SectionCard(title = "Почтовые ящики") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(query, "Поиск", Modifier.weight(2f))
            Field(clientFilter, "ID клиента", Modifier.weight(1f))
        }
        // A blank or non-numeric client id is sent as 0 along with the trimmed query.
        Button(onClick = {
            viewModel.loadAdminMailMailboxes(clientFilter.value.trim().toIntOrNull() ?: 0, query.value.trim())
        }) { Text("Найти") }
        if (mailboxes.isEmpty()) Hint("Ящиков нет")
        mailboxes.forEach { mb ->
            val bindTo = remember(mb.id) { mutableStateOf("") }
            Text(mb.email, style = MaterialTheme.typography.titleSmall)
            Hint("${mb.quotaMb} МБ · баланс ${formatMoney(mb.balance)}" + if (mb.enabled) "" else " · отключён")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(bindTo, "ID клиента", Modifier.weight(1f))
                // A blank or non-numeric id is sent as 0. This button does not follow adminBusy.
                OutlinedButton(onClick = {
                    viewModel.bindAdminMailbox(mb.id, bindTo.value.trim().toIntOrNull() ?: 0)
                }) { Text("Привязать") }
            }
        }
    }
}

/**
 * Uses serversBusy rather than adminBusy. The refresh button is drawn before the null check, so it
 * is available before any data has loaded, while the list and the form return early until then.
 */
@Composable
private fun ColumnScope.ServersTab(viewModel: MainViewModel) {
    val servers by viewModel.adminServers.collectAsState()
    val busy by viewModel.serversBusy.collectAsState()
    val info = servers
    // The form is seeded again whenever the server list is reloaded.
    val primary = remember(info) { mutableStateOf(info?.primary.orEmpty()) }
    // Hosts are joined one per line for editing. On apply they are split by line, trimmed, and
    // blank lines are dropped; for example "a\n\n b " gives a and b.
    val hosts = remember(info) { mutableStateOf(info?.hosts.orEmpty().joinToString("\n") { it.host }) }

    OutlinedButton(onClick = { viewModel.loadAdminServers() }, enabled = !busy) { Text("Обновить") }
    if (info == null) {
        Hint("Данные о серверах не загружены")
        return
    }
    SectionCard(title = "Серверы") {
        InfoRow("Основной", info.primary.ifBlank { "—" })
        InfoRow("Исходящий IP", info.serverEgressIp.ifBlank { "—" })
        InfoRow("Адрес запроса", info.requestHost.ifBlank { "—" })
        info.hosts.forEach { h ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(h.host, style = MaterialTheme.typography.bodyMedium)
                    Hint(
                        listOf(h.ip, if (h.ok) "${h.ms} мс" else h.error.ifBlank { "код ${h.code}" }, h.version)
                            .filter { it.isNotBlank() }.joinToString(" · "),
                    )
                }
                // The primary label wins over the ok status, but the pill's colour always follows
                // h.ok, so an unreachable primary is shown as primary in the not-ok colour.
                StatusPill(if (h.primary) "основной" else if (h.ok) "ок" else "нет", h.ok)
            }
        }
    }
    SectionCard(title = "Применить") {
        Field(primary, "Основной сервер")
        OutlinedTextField(
            value = hosts.value,
            onValueChange = { hosts.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Серверы, по одному в строке") },
        )
        // The primary server is trimmed, and the host list comes from the split described at the
        // hosts state.
        Button(onClick = {
            viewModel.applyAdminServers(primary.value.trim(), hosts.value.lines().map { it.trim() }.filter { it.isNotBlank() })
        }, enabled = !busy) { Text("Применить") }
    }
}

/**
 * centerInput is seeded once from deployerCenter. Deploy, switch and status all write it back
 * through setDeployerCenter first, so each request uses whatever text is in the field. Errors and
 * credentials are local state shared with the center card.
 */
@Composable
private fun ColumnScope.DeployerTab(viewModel: MainViewModel, scope: CoroutineScope) {
    val status by viewModel.deployerStatus.collectAsState()
    val log by viewModel.deployerLog.collectAsState()
    val busy = viewModel.deployerBusy.collectAsState()
    val clipboard = LocalClipboardManager.current
    val centerInput = rememberSaveable { mutableStateOf(viewModel.deployerCenter.value) }
    val error = remember { mutableStateOf<String?>(null) }
    val credentials = remember { mutableStateOf<String?>(null) }
    val newIp = rememberSaveable { mutableStateOf("") }
    val project = rememberSaveable { mutableStateOf("pm") }
    val dryRun = rememberSaveable { mutableStateOf(true) }
    val confirm = rememberSaveable { mutableStateOf(false) }

    // A started job is polled until it ends; each poll replaces the log with the job's whole log.
    val runJob: (DeployerClient.Result) -> Unit = { res ->
        if (res.ok) {
            // The start message is shown first. When polling begins, it is replaced by the job's
            // log.
            viewModel.setDeployerLog(res.json.optString("message"))
            // optString returns an empty string when job_id is missing, so a reply without a job
            // id starts no polling.
            val jobId = res.json.optString("job_id")
            // Polls in the screen's scope. Each update replaces the whole log, and polling stops
            // if the screen leaves composition.
            if (jobId.isNotBlank()) scope.launch { viewModel.pollDeployerJob(jobId) { viewModel.setDeployerLog(it) } }
        } else {
            // A failed start only stores the error; the log is left as it was.
            error.value = res.error
        }
    }

    SectionCard(title = "Центр") {
        // The center card receives the same error and credentials states, so messages set here and
        // there share one place.
        DeployerCenterContent(centerInput, viewModel, scope, error, busy, credentials, clipboard)
    }
    SectionCard(title = "Развернуть и переключить") {
        Field(newIp, "IP нового сервера")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only these two projects can be chosen; "pm" is the default.
            listOf("pm", "shroud").forEach { p ->
                FilterChip(selected = project.value == p, onClick = { project.value = p }, label = { Text(p) })
            }
        }
        // Dry run starts on and confirmation starts off. Both states are handed to deployerDeploy
        // and deployerSwitch.
        CheckRow("Пробный запуск", dryRun)
        CheckRow("Подтверждаю изменения", confirm)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The center is saved and the old error cleared before the launch, so a stale message
            // does not remain next to the new run. runJob handles the returned result.
            Button(onClick = {
                viewModel.setDeployerCenter(centerInput.value)
                error.value = null
                scope.launch { deployerDeploy(runJob, viewModel, newIp, project, dryRun, confirm) }
            }, enabled = !busy.value) { Text("Развернуть") }
            OutlinedButton(onClick = {
                viewModel.setDeployerCenter(centerInput.value)
                error.value = null
                scope.launch { deployerSwitch(runJob, viewModel, dryRun, confirm) }
            }, enabled = !busy.value) { Text("Переключить на pm") }
        }
    }
    SectionCard(title = "Состояние") {
        OutlinedButton(onClick = {
            viewModel.setDeployerCenter(centerInput.value)
            scope.launch {
                // On success the status JSON is stored; on failure only the error is set. Unlike
                // deploy and switch, this does not clear an earlier error first.
                val res = viewModel.refreshDeployerStatus()
                if (res.ok) viewModel.setDeployerStatus(res.json) else error.value = res.error
            }
        }, enabled = !busy.value) { Text("Статус") }
        // The status is pretty-printed with an indent of 2.
        status?.let { Text(it.toString(2), style = MaterialTheme.typography.bodySmall) }
        if (log.isNotBlank()) {
            Text("Журнал задачи", style = MaterialTheme.typography.titleSmall)
            Text(log, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Makes the whole row one toggle with the checkbox role. The Checkbox has no handler of its own,
 * so a click is handled once by the row and accessibility services treat the row as a single
 * checkbox.
 */
@Composable
private fun CheckRow(label: String, state: MutableState<Boolean>) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = state.value, role = Role.Checkbox, onValueChange = { state.value = it }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = state.value, onCheckedChange = null)
        Text(label)
    }
}
