/*
 * Renders the referral block: the user's own code and link with copy and share actions, then
 * either who referred them or a field for entering a friend's code. ReferralSection keeps the
 * State objects it is given and reads them during composition, so the block recomposes when the
 * marketing info, the input text or the busy flag change. An entered code goes to the view model's
 * applyReferralCode. Sharing builds a plain-text send intent and opens it through a system
 * chooser.
 */
package com.velrafen.client.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import com.velrafen.client.MainViewModel
import com.velrafen.client.MarketingInfo

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

internal class ReferralSection(
    private val marketing: State<MarketingInfo?>,
    private val context: Context,
    private val clipboardManager: ClipboardManager,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val referralInput: MutableState<String>,
    private val viewModel: MainViewModel,
    private val marketingBusy: State<Boolean>,
) {
    @Composable
    operator fun invoke(sectionCard: ColumnScope) {
          // When marketing info is not loaded yet, both bonuses fall back to 0.0, so the sentence
          // still renders with zero amounts.
          Text(
            text = "За друга вы получите ${formatMoney(marketing.value?.inviterBonus ?: 0.0)}, а он — ${formatMoney(marketing.value?.inviteeBonus ?: 0.0)} на баланс.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
          Spacer(modifier = Modifier.height(10.dp))
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
          ) {
              Column(
                modifier = Modifier.weight(1f),
              ) {
                  Text(
                    text = marketing.value?.referralCode ?: "",
                    style = MaterialTheme.typography.titleLarge,
                  )
                  // The link line is left out when the link is null, empty or whitespace, because
                  // isNullOrBlank also covers the null from the safe call.
                  if (!marketing.value?.referralLink.isNullOrBlank()) {
                    Text(
                      text = marketing.value?.referralLink ?: "",
                      style = MaterialTheme.typography.bodySmall,
                      color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                  }
              }
              // Only the code is copied, not the link; an empty string is passed when no marketing
              // info is loaded.
              TextButton(
                onClick = { copyReferral(clipboardManager, scope, snackbarHostState, "Код приглашения", marketing.value?.referralCode ?: "") },
              ) {
                Text("Скопировать")
              }
          }
          Spacer(modifier = Modifier.height(6.dp))
          Button(
            onClick = { shareReferral() },
            modifier = Modifier.fillMaxWidth(),
          ) {
            Text("Поделиться")
          }
          // Only an explicit true hides the entry row; both null marketing info and false show it,
          // so a user whose data has not loaded yet sees the input.
          if (marketing.value?.referred == true) {
            Spacer(modifier = Modifier.height(8.dp))
            // A blank referredBy is replaced by a generic word for a client, while a null one
            // leaves nothing after the label.
            Text(
              text = "Вас пригласил: ${marketing.value?.referredBy?.ifBlank { "клиент" } ?: ""}",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          } else {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
              text = "Есть код друга? Введите его один раз.",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                  value = referralInput.value,
                  // Codes are stored upper-case and at most 16 characters long
                  onValueChange = {
                    referralInput.value = it.uppercase(Locale.ROOT).take(16)
                  },
                  singleLine = true,
                  placeholder = {
                    Text("ASU-XXXX-XXXX")
                  },
                  modifier = Modifier.weight(1f),
                  shape = MaterialTheme.shapes.small,
                )
                // The input is cleared right after the call, without waiting for its result. The
                // button stays disabled while marketingBusy is true or the text is blank; for
                // example, "   " keeps it disabled.
                Button(
                  onClick = {
                    viewModel.applyReferralCode(referralInput.value)
                    referralInput.value = ""
                  },
                  enabled = !marketingBusy.value && !referralInput.value.isBlank(),
                ) {
                  // While a request is busy, the label becomes an ellipsis, so the button shows
                  // progress in place.
                  Text(if (marketingBusy.value) "…" else "Применить")
                }
            }
          }
    }

    /**
     * Builds the invitation text in three parts: a fixed install line, then ": link" only when the
     * link is non-blank, then a new line with the code only when the code is non-blank. When both
     * are blank, only the install phrase is sent. For example, link "x" with an empty code gives
     * the install phrase followed by ": x".
     */
    private fun shareReferral() {
        val link = marketing.value?.referralLink ?: ""
        val code = marketing.value?.referralCode ?: ""
        val text = buildString {
            append("Установите Proxy Manager")
            if (!link.isBlank()) {
                append(": $link")
            }
            if (!code.isBlank()) {
                append("\nМой код приглашения: $code")
            }
        }
        // ACTION_SEND with type text/plain lets any app that accepts plain text receive the
        // message through EXTRA_TEXT.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // runCatching swallows any exception from startActivity, such as no activity being able to
        // handle the chooser, so a failed share does nothing visible.
        runCatching {
            context.startActivity(Intent.createChooser(send, "Пригласить друга"))
        }
    }
}
