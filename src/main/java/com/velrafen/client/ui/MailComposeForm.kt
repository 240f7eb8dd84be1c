/*
 * Renders the mail compose form from state holders passed in by the caller, so each edit writes
 * straight into shared MutableState and the class keeps nothing but those references. Attachments
 * are added through the supplied document picker launcher and removed through the view model,
 * which owns the attachment list that this form only reads. The send and draft buttons hand the
 * current field values to the view model. Only a successful send clears the fields, draft id and
 * attachments and hides the form.
 */
package com.velrafen.client.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrafen.client.MainViewModel

// Compose form (new message or draft) shown inside the mail tab's card.
internal class MailComposeForm(
    private val toState: MutableState<String>,
    private val subjectState: MutableState<String>,
    private val bodyState: MutableState<String>,
    private val composeModeState: MutableState<String>,
    private val pickLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val composeAttsState: State<List<MainViewModel.PendingMailAttachment>>,
    private val viewModel: MainViewModel,
    private val showComposeState: MutableState<Boolean>,
    private val sendBusyState: State<Boolean>,
    private val draftBusyState: State<Boolean>,
) {

    /**
     * Declared as an operator extension on ColumnScope, so a caller inside a Column can render the
     * form by invoking the instance directly.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title checks for composeModeState being exactly "draft"; any other value shows
            // the new-message title.
            Text(
                if (composeModeState.value == "draft") "Черновик" else "Новое письмо",
                fontWeight = FontWeight.SemiBold,
            )
            OutlinedTextField(
                value = toState.value,
                onValueChange = { toState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Кому") },
                singleLine = true,
            )
            OutlinedTextField(
                value = subjectState.value,
                onValueChange = { subjectState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Тема") },
                singleLine = true,
            )
            // The body is multi-line at a fixed 160dp height, unlike the single-line recipient and
            // subject fields above.
            OutlinedTextField(
                value = bodyState.value,
                onValueChange = { bodyState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp),
                label = { Text("Текст") },
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { pickLauncher.launch(arrayOf("*/*")) }) { Text("+ Файл") }
                Text("${composeAttsState.value.size} влож.", style = MaterialTheme.typography.bodySmall)
            }
            composeAttsState.value.forEachIndexed { i, a ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Size uses integer division, so a 1500-byte file shows as 1 KB and anything
                    // under 1024 bytes shows as 0 KB.
                    Text(
                        "${a.name} (${a.bytes.size / 1024} KB)",
                        Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Removal is by the position the attachment had in the list when this row was
                    // composed.
                    TextButton(onClick = { viewModel.removeMailComposeAttachment(i) }) { Text("✕") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Disabled while sendBusyState is true, which blocks repeated taps until the view
                // model clears the flag; field values are read at click time, not at composition.
                Button(
                    enabled = !sendBusyState.value,
                    onClick = {
                        val to = toState.value
                        val subject = subjectState.value
                        val body = bodyState.value
                        viewModel.sendMail(to, subject, body, onSuccess = {
                            showComposeState.value = false
                            toState.value = ""
                            subjectState.value = ""
                            bodyState.value = ""
                            viewModel.setMailDraftUid("")
                            viewModel.clearMailComposeAttachments()
                        })
                    },
                ) {
                    Text(if (sendBusyState.value) "Отправка…" else "Отправить")
                }
                // Saving a draft passes no callback, so the form stays open with its fields
                // unchanged.
                OutlinedButton(
                    enabled = !draftBusyState.value,
                    onClick = {
                        viewModel.saveMailDraft(
                            toState.value,
                            subjectState.value,
                            bodyState.value,
                        )
                    },
                ) {
                    Text(if (draftBusyState.value) "Сохранение…" else "В черновики")
                }
                // Closing only hides the form; fields, attachments and the draft id stay as they
                // are and reappear when the form is shown again.
                OutlinedButton(onClick = { showComposeState.value = false }) { Text("Закрыть") }
            }
        }
    }
}
