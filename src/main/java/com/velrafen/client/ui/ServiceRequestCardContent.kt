/*
 * Renders a single service request as a padded column of text lines followed by two rows of action
 * buttons. Each button passes the same four item fields (id, clientId, extKey, serviceCode) plus
 * its own action string to MainViewModel.adminServiceAction, so the buttons differ only in that
 * string and their style. The caller-supplied busy State gates every button. Because its value is
 * read during composition, a change to it recomposes the card and flips all four buttons together.
 */
package com.velrafen.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrafen.client.MainViewModel
import com.velrafen.client.ServiceRequestItem

// Card body for one service request in the admin services tab.
@Composable
internal fun ColumnScope.ServiceRequestCardContent(
    item: ServiceRequestItem,
    viewModel: MainViewModel,
    busy: State<Boolean>,
) {
            Column(
                Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The headline falls back to extKey when clientName is empty or whitespace only.
                // For example, a clientName of "  " with extKey "A1" and serviceCode "s1" yields
                // the headline "A1 · s1".
                val headLine =
                    if (item.clientName.isBlank()) item.extKey else item.clientName
                Text(
                    "$headLine · ${item.serviceCode}",
                    fontWeight = FontWeight.SemiBold,
                )
                // extKey is printed here even when it already served as the headline, so it is
                // always visible on the card.
                Text(
                    "Статус: ${item.status} · ext_key: ${item.extKey}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The comment and admin-note lines are left out entirely when blank, so the
                // column's 6.dp spacing only separates lines that are actually shown.
                if (item.comment.isNotBlank()) {
                    Text(
                        "Комментарий: ${item.comment}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (item.adminNote.isNotBlank()) {
                    Text(
                        "Заметка админа: ${item.adminNote}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The first row holds the two grant actions, "grant_free" as a filled button and
                // "grant_paid" as an outlined one, which makes the free grant the visually primary
                // choice.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The click lambda captures item, so a tap sends the field values of the item
                    // this composition was built with.
                    Button(
                        enabled = !busy.value,
                        onClick = {
                            viewModel.adminServiceAction(
                                item.id,
                                item.clientId,
                                item.extKey,
                                item.serviceCode,
                                "grant_free",
                            )
                        },
                    ) {
                        Text("Бесплатно")
                    }
                    OutlinedButton(
                        enabled = !busy.value,
                        onClick = {
                            viewModel.adminServiceAction(
                                item.id,
                                item.clientId,
                                item.extKey,
                                item.serviceCode,
                                "grant_paid",
                            )
                        },
                    ) {
                        Text("Платно")
                    }
                }
                // The second row sends "reject" and "disable". Both use the same enabled gate as
                // the first row, so no button on the card can fire while busy.value is true.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(
                        enabled = !busy.value,
                        onClick = {
                            viewModel.adminServiceAction(
                                item.id,
                                item.clientId,
                                item.extKey,
                                item.serviceCode,
                                "reject",
                            )
                        },
                    ) {
                        Text("Отклонить")
                    }
                    OutlinedButton(
                        enabled = !busy.value,
                        onClick = {
                            viewModel.adminServiceAction(
                                item.id,
                                item.clientId,
                                item.extKey,
                                item.serviceCode,
                                "disable",
                            )
                        },
                    ) {
                        Text("Выключить")
                    }
                }
            }
}
