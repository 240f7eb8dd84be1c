/*
 * Renders the body of an admin dialog for one client: a title with an online pill, the contact
 * line, the id card, the key with a copy button, and rows of action buttons ending with the phone
 * editor and Close. It keeps no state of its own apart from the scroll position. The top-up,
 * plan-menu and delete-confirmation flags and the phone text are MutableState owned by the caller,
 * which reacts to them. Server actions go through onAction as a verb plus five positional slots
 * (Double?, Int?, String?, Int?, Boolean?), with unused slots null. The busy flag disables the
 * action buttons, but not Copy, Close or the phone field.
 */
package com.velrafen.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.velrafen.client.AdminClient
import com.velrafen.client.Plan

// Содержимое диалога действий по клиенту: заголовок со статусом, ключ и действия.
// Копирование ключа — в буфер обмена.
@Composable
internal fun ColumnScope.ClientDialogContent(
    client: AdminClient,
    busy: Boolean,
    onWrite: () -> Unit,
    onDismiss: () -> Unit,
    clipboard: ClipboardManager,
    onAction: (String, Double?, Int?, String?, Int?, Boolean?) -> Unit,
    topUpVisible: MutableState<Boolean>,
    onQr: () -> Unit,
    planOpen: MutableState<Boolean>,
    plans: List<Plan>,
    confirmDelete: MutableState<Boolean>,
    phone: MutableState<String>,
) {
    // verticalScroll comes before padding, so the 18 dp padding sits inside the scrolled content
    // and a long dialog scrolls as a whole.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Заголовок + статус-пилюля.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank name falls back to the id, for example id 42 gives "Клиент #42". weight(1f)
            // lets the title take the free width and pushes the pill to the right edge.
            Text(
                client.name.ifBlank { "Клиент #${client.id}" },
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // The pill appears only for online clients; offline shows nothing.
            if (client.online) StatusPill("онлайн", true)
        }
        // Blank values become null and are dropped, so the separator appears only between two
        // present values. A phone "+7 900" with a blank email gives just "+7 900". If both are
        // blank, the Text below still renders an empty string.
        val contactLine = listOfNotNull(
            client.phone.ifBlank { null },
            client.email.ifBlank { null },
        ).joinToString(" · ")
        Text(contactLine, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            Column(Modifier.padding(12.dp)) {
                Text("ID: ${client.id}", style = MaterialTheme.typography.bodyMedium)
            }
        }

        // Блок ключа с копированием в буфер обмена.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Ключ: " + client.extKey.ifBlank { "—" },
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // The raw extKey is copied, not the displayed "—" placeholder. The button is disabled
            // on a blank key, so the placeholder never reaches the clipboard.
            TextButton(
                onClick = { clipboard.setText(AnnotatedString(client.extKey)) },
                enabled = client.extKey.isNotBlank(),
            ) { Text("Копировать") }
        }

        // Действия: пополнить/продлить и сброс/переключение.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only sets the caller's flag. The amount is collected elsewhere, so this row never
            // fills the Double slot.
            Button(onClick = { topUpVisible.value = true }, enabled = !busy, modifier = Modifier.weight(1f)) {
                Text("Пополнить")
            }
            // Extend always sends a fixed 30 in the first Int slot.
            OutlinedButton(
                onClick = { onAction("extend", null, 30, null, null, null) },
                enabled = !busy,
                modifier = Modifier.weight(1f),
            ) { Text("Продлить") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Reset and toggle send the verb alone, with every slot null.
            OutlinedButton(onClick = { onAction("reset", null, null, null, null, null) }, enabled = !busy, modifier = Modifier.weight(1f)) {
                Text("Сброс")
            }
            OutlinedButton(onClick = { onAction("toggle", null, null, null, null, null) }, enabled = !busy, modifier = Modifier.weight(1f)) {
                Text("Переключить")
            }
        }

        // QR и смена тарифа.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = onQr, enabled = !busy, modifier = Modifier.weight(1f)) { Text("QR") }
            // Смена тарифа: выпадающий список тарифов.
            Box(modifier = Modifier.weight(1f)) {
                OutlinedButton(
                    onClick = { planOpen.value = true }, enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Тариф") }
                // The menu is bound to planOpen, and dismissing it clears the flag. With an empty
                // plans list the menu opens with no items.
                DropdownMenu(expanded = planOpen.value, onDismissRequest = { planOpen.value = false }) {
                    // Each item closes the menu first, then sends the plan's id in the second Int
                    // slot.
                    plans.forEach { p ->
                        DropdownMenuItem(
                            text = { Text(p.name) },
                            onClick = {
                                planOpen.value = false
                                onAction("plan", null, null, null, p.id, null)
                            },
                        )
                    }
                }
            }
        }

        OutlinedButton(onClick = onWrite, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Записать")
        }

        // Удаление клиента — опасное, поэтому под подтверждением.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Sends the negation of the current flag: for an admin, the label reads "Снять админа"
            // and false is sent.
            OutlinedButton(
                onClick = { onAction("admin", null, null, null, null, !client.isAdmin) },
                enabled = !busy,
                modifier = Modifier.weight(1f),
            ) { Text(if (client.isAdmin) "Снять админа" else "Сделать админом") }
            // This only raises confirmDelete. No delete verb is sent from this component; the
            // caller acts on the flag.
            OutlinedButton(onClick = { confirmDelete.value = true }, enabled = !busy, modifier = Modifier.weight(1f)) {
                Text("Удалить")
            }
        }

        Spacer(Modifier.height(4.dp))

        // Телефон: правка и сохранение.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Input is cut to 20 characters, so pasting 25 keeps the first 20. The field stays
            // editable while busy.
            OutlinedTextField(
                value = phone.value,
                onValueChange = { phone.value = it.take(20) },
                modifier = Modifier.weight(1f),
                label = { Text("Телефон") },
                singleLine = true,
            )
            // Sends phone.value in the String slot as typed, with no format check. A blank value
            // is sent too.
            TextButton(
                onClick = { onAction("phone", null, null, phone.value, null, null) },
                enabled = !busy,
            ) { Text("Сохранить") }
        }

        // Close has no busy check, so the dialog can be dismissed while an action is running.
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
            Text("Закрыть")
        }
    }
}
