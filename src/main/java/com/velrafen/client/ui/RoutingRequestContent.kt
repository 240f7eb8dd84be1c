/*
 * Renders one routing request as a card with its domain, its client name and hit count, and two
 * buttons that pass the request id and a choice of "direct" or "proxy" to onDecide. The caller
 * owns the busy flag, and both buttons stay disabled while it is true.
 */
package com.velrafen.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrafen.client.RoutingRequest

@Composable
internal fun ColumnScope.RoutingRequestContent(
    request: RoutingRequest,
    onDecide: (Int, String) -> Unit,
    busy: Boolean,
) {
    Column(Modifier.padding(12.dp)) {
        Text(request.domain, style = MaterialTheme.typography.titleSmall)
        // ifBlank also catches names made only of spaces, so a blank name with 3 hits reads
        // "Клиент: — · попаданий: 3".
        Text(
            "Клиент: ${request.clientName.ifBlank { "—" }} · попаданий: ${request.hits}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons send the same request id and differ only in the decision string.
            Button(
                onClick = { onDecide(request.id, "direct") },
                enabled = !busy,
            ) { Text("Direct") }
            OutlinedButton(
                onClick = { onDecide(request.id, "proxy") },
                enabled = !busy,
            ) { Text("Proxy") }
        }
    }
}
