/*
 * Renders the main VPN screen and starts or stops the tunnel from it. It reads the view model's
 * account state and the shared VpnState status, derives the button's enabled state, colours and
 * status texts from them, and shows traffic usage. A tap on the power button runs a chain of steps
 * in a fixed order: request notification permission if needed, then VPN consent, then launch a
 * foreground service. That service is either ShroudVpnService, when the manifest's primary project
 * is "shroud" and a fallback transport is available, or ProxyVpnService with an Xray config built
 * from the first VLESS link. Stopping sends a stop action to both services and marks VpnState
 * disconnected straight away.
 */
package com.velrafen.client.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.velrafen.client.MainViewModel
import com.velrafen.client.VpnState
import com.velrafen.client.core.ManifestManager
import com.velrafen.client.core.VlessParser
import com.velrafen.client.core.XrayConfigBuilder
import com.velrafen.client.shroud.ShroudVpnService
import com.velrafen.client.vpn.ProxyVpnService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun ConnectScreen(
    viewModel: MainViewModel,
    snackbarHostState: SnackbarHostState,
    onOpenCabinet: () -> Unit,
) {
    // The scope comes from rememberCoroutineScope, so snackbars and the stats loop launched below
    // are cancelled when this screen leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by viewModel.state.collectAsState()
    val marketing by viewModel.marketing.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val vpnStatus by VpnState.status.collectAsState()
    val vpnError by VpnState.lastError.collectAsState()

    // The notification callback is declared before vpnPermissionLauncher exists, so it reaches the
    // VPN launcher through this holder, which the SideEffect below fills after each successful
    // composition.
    val pendingLauncher = remember { mutableStateOf<androidx.activity.result.ActivityResultLauncher<Intent>?>(null) }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) {
        // The permission result is ignored, so the VPN step runs whether notification permission
        // was granted or denied; if the holder is still null, nothing happens.
        pendingLauncher.value?.let { ensureVpnPermission(context, it, snackbarHostState, scope, viewModel) }
    }
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // A RESULT_OK here means the user accepted the system VPN consent dialog opened by
            // ensureVpnPermission.
            startVpnService(context, viewModel, snackbarHostState, scope)
        } else {
            VpnState.setError("Разрешение VPN не получено")
            scope.launch { snackbarHostState.showSnackbar("Вы не разрешили создание VPN-подключения") }
        }
    }

    // Runs after every successful composition, so the holder always points at the launcher of the
    // current composition.
    SideEffect { pendingLauncher.value = vpnPermissionLauncher }

    val client = state?.client
    val clientActive = client?.allowed == true
    val subscription = state?.subscription
    val hasVless = subscription?.vless?.isNotBlank() == true
    val connected = vpnStatus.connected
    val connecting = vpnStatus.connecting
    // A null state means account data has not loaded yet; several branches below treat this
    // differently from a loaded but inactive client.
    val hasLoadedState = state != null

    val canConnect = clientActive && hasVless
    // True only when the account loaded and is active but has no usable VLESS link; only this case
    // shows the refresh button.
    val missingConfig = hasLoadedState && clientActive && !hasVless

    val usedGb = client?.usedGb ?: 0.0
    val limitGb = client?.limitGb ?: 0.0
    val remainingGb = (limitGb - usedGb).coerceAtLeast(0.0)
    // Example: 4.5 GB used of 10 → 0.45; 12 of 10 → clamped to 1.0, with 0 remaining; a limit of 0
    // means no cap, so the bar stays empty.
    val progress = if (limitGb > 0.0) (usedGb / limitGb).coerceIn(0.0, 1.0).toFloat() else 0f

    // Enabled when connected (so the user can disconnect), when a connection is possible and none
    // is in progress, or when data is loaded, the client is inactive and nothing is connecting
    // (the tap then opens the cabinet). Example: loaded, active, no VLESS link → disabled; not
    // loaded → disabled.
    val buttonEnabled = !(!connected && (!canConnect || connecting) &&
        (!hasLoadedState || clientActive || connecting))

    val buttonColor = when {
        connected -> MaterialTheme.colorScheme.error
        hasLoadedState && clientActive -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val buttonTextColor = when {
        connected -> MaterialTheme.colorScheme.onError
        hasLoadedState && clientActive -> MaterialTheme.colorScheme.onPrimary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Branch order matters: connecting is checked before connected, so the progress texts win if
    // both flags are set, and missingConfig comes before the inactive case.
    val statusTitle = when {
        connecting -> "Подключаемся…"
        connected -> "Подключено"
        !hasLoadedState -> "Загрузка…"
        missingConfig -> "Нет настроек сервера"
        !clientActive -> "Тариф не активен"
        else -> "Готово к подключению"
    }
    val statusText = when {
        connecting -> "Можно свернуть приложение — подключение продолжится"
        connected -> "Нажмите кнопку, чтобы отключить"
        !hasLoadedState -> "Получаем данные вашего тарифа"
        missingConfig -> "Обновите данные или напишите администратору"
        !clientActive -> "Продлите тариф, чтобы включить VPN"
        else -> "Нажмите большую кнопку — подключится сразу"
    }
    val statusColor = when {
        connected -> MaterialTheme.colorScheme.primary
        // Inactive, unloaded and missing-config states all fall through to the muted colour.
        hasLoadedState && clientActive && !missingConfig -> MaterialTheme.colorScheme.onSurface
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("PROXY MANAGER", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Ваш VPN", style = MaterialTheme.typography.headlineSmall)
            }
            // The plan pill appears only once a client exists; a blank plan name is replaced by a
            // placeholder label.
            if (client != null) {
                StatusPill(
                    text = client.plan.ifBlank { "Без тарифа" },
                    active = clientActive,
                    modifier = Modifier.widthIn(max = 170.dp),
                )
            }
        }
        if (marketing?.banner?.enabled == true) {
            Spacer(modifier = Modifier.height(12.dp))
            MarketingBannerCard(marketing = marketing)
        }

        Spacer(modifier = Modifier.height(18.dp))
        PowerButton(
            connected = connected,
            connecting = connecting,
            enabled = buttonEnabled,
            color = buttonColor,
            onColor = buttonTextColor,
            onClick = {
                if (connected) {
                    stopVpnService(context, snackbarHostState, scope)
                } else if (!clientActive && hasLoadedState) {
                    onOpenCabinet()
                } else {
                    // Starts the permission chain; the actual service start happens in
                    // startVpnService once both permissions are settled.
                    requestNotificationPermissionThenVpn(
                        context = context,
                        notificationPermissionLauncher = notificationPermissionLauncher,
                        vpnPermissionLauncher = vpnPermissionLauncher,
                        snackbarHostState = snackbarHostState,
                        scope = scope,
                        viewModel = viewModel,
                    )
                }
            },
        )

        Spacer(modifier = Modifier.height(20.dp))
        Text(
            text = statusTitle,
            style = MaterialTheme.typography.headlineSmall,
            color = statusColor,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = if (!connecting && !connected && vpnError.orEmpty().isNotBlank() && clientActive) {
                vpnError.orEmpty()
            } else {
                statusText
            },
            style = MaterialTheme.typography.bodyMedium,
            color = if (!connecting && !connected && vpnError.orEmpty().isNotBlank() && clientActive) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            textAlign = TextAlign.Center,
        )

        Spacer(modifier = Modifier.height(26.dp))
        if (client != null) {
            SectionCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("Трафик", style = MaterialTheme.typography.titleMedium)
                    Text(
                        if (limitGb > 0.0) "${formatGbShort(usedGb)} из ${formatGbShort(limitGb)} ГБ" else "Без ограничений",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Live uplink and downlink byte counters from VpnState are shown only while
                // connected.
                if (connected) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "↑ ${formatBytes(vpnStatus.uplinkBytes)}  ↓ ${formatBytes(vpnStatus.downlinkBytes)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .clip(CircleShape),
                    color = if (progress > 0.9f) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        if (limitGb > 0.0) "Осталось ${formatGbShort(remainingGb)} ГБ" else "Лимита нет",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        client.paidStr.takeIf { it.isNotBlank() }?.let { "до $it" }.orEmpty(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // The card's button goes to the same cabinet callback that the power button uses for
            // an inactive client.
            if (!clientActive) {
                Spacer(modifier = Modifier.height(14.dp))
                SectionCard(containerColor = MaterialTheme.colorScheme.errorContainer) {
                    Text(
                        "VPN выключен, потому что тариф неактивен или закончился трафик.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Button(
                        onClick = onOpenCabinet,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                        ),
                    ) {
                        Text("Открыть кабинет")
                    }
                }
            }
            if (missingConfig) {
                Spacer(modifier = Modifier.height(8.dp))
                // Disabled while loading so repeated taps do not start overlapping refreshes.
                TextButton(onClick = { viewModel.refresh() }, enabled = !isLoading) {
                    Text(if (isLoading) "Обновление…" else "Обновить данные")
                }
            }
        } else {
            // Reached when there is no client, whether state is still null or loaded without one;
            // the state's own error message is shown if present.
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = state?.error ?: "Не удалось загрузить данные",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
            TextButton(onClick = { viewModel.refresh() }, enabled = !isLoading) {
                Text(if (isLoading) "Загрузка…" else "Повторить")
            }
        }

        // The cabinet link is offered only after data loaded, regardless of whether the client is
        // active.
        if (hasLoadedState) {
            Spacer(modifier = Modifier.height(10.dp))
            TextButton(onClick = onOpenCabinet) {
                Text("Кабинет и тариф")
            }
        }
        // AppRoot's navigation bar lies over the bottom of the screen; the last line scrolls above it.
        Spacer(modifier = Modifier.height(72.dp))
    }
}

/**
 * Draws the round power button inside two concentric outline rings whose opacity depends on the
 * connecting flag, and shows a spinner instead of the power icon while connecting.
 */
@Composable
private fun PowerButton(
    connected: Boolean,
    connecting: Boolean,
    enabled: Boolean,
    color: Color,
    onColor: Color,
    onClick: () -> Unit,
) {
    // The infinite transition exists only inside the connecting branch, so leaving and re-entering
    // that state discards it and the pulse restarts at 0.55; it swings between 0.55 and 1.0 over
    // 1400 ms in each direction.
    val ringAlpha = if (connecting) {
        val pulse = rememberInfiniteTransition(label = "pulse")
        val pulseAlpha by pulse.animateFloat(
            initialValue = 0.55f,
            targetValue = 1.0f,
            animationSpec = infiniteRepeatable(animation = tween(1400), repeatMode = RepeatMode.Reverse),
            label = "pulseAlpha",
        )
        pulseAlpha
    } else {
        0.22f
    }

    Box(modifier = Modifier.size(248.dp), contentAlignment = Alignment.Center) {
        // The outer ring uses 60% of ringAlpha: about 0.13 when idle and 0.33 to 0.6 while
        // pulsing.
        Box(
            modifier = Modifier
                .size(248.dp)
                .alpha(0.6f * ringAlpha)
                .border(width = 1.dp, color = color, shape = CircleShape),
        )
        Box(
            modifier = Modifier
                .size(216.dp)
                .alpha(ringAlpha)
                .border(width = 1.5.dp, color = color, shape = CircleShape),
        )
        // Surface handles the click and the enabled state; when disabled, taps are ignored but the
        // colours passed in are still used.
        Surface(
            onClick = onClick,
            modifier = Modifier.size(178.dp),
            enabled = enabled,
            shape = CircleShape,
            color = color,
            contentColor = onColor,
            tonalElevation = 0.dp,
            shadowElevation = 14.dp,
        ) {
            // Fills the circle again with the same colour so the content area matches the button's
            // container colour.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(color, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (connecting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(54.dp),
                        color = onColor,
                        strokeWidth = 3.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Rounded.PowerSettingsNew,
                        contentDescription = if (connected) "Отключить" else "Подключить",
                        modifier = Modifier.size(78.dp),
                        tint = onColor,
                    )
                }
            }
        }
    }
}

/**
 * Routes the connect tap either to the notification permission request or straight to VPN consent.
 */
private fun requestNotificationPermissionThenVpn(
    context: Context,
    notificationPermissionLauncher: androidx.activity.result.ActivityResultLauncher<String>,
    vpnPermissionLauncher: androidx.activity.result.ActivityResultLauncher<Intent>,
    snackbarHostState: SnackbarHostState,
    scope: kotlinx.coroutines.CoroutineScope,
    viewModel: MainViewModel,
) {
    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
    // versions this is always false and the request is skipped.
    val needsNotification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) != PackageManager.PERMISSION_GRANTED

    if (needsNotification) {
        // The result arrives in notificationPermissionLauncher's callback, which continues with
        // ensureVpnPermission.
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        ensureVpnPermission(context, vpnPermissionLauncher, snackbarHostState, scope, viewModel)
    }
}

/**
 * Makes sure the app holds VPN consent before starting the service, either directly or after the
 * system dialog.
 */
private fun ensureVpnPermission(
    context: Context,
    vpnPermissionLauncher: androidx.activity.result.ActivityResultLauncher<Intent>,
    snackbarHostState: SnackbarHostState,
    scope: kotlinx.coroutines.CoroutineScope,
    viewModel: MainViewModel,
) {
    // VpnService.prepare returns null when this app already holds VPN consent, and otherwise an
    // intent for the system consent dialog.
    val prepareIntent = VpnService.prepare(context)
    if (prepareIntent != null) {
        vpnPermissionLauncher.launch(prepareIntent)
    } else {
        startVpnService(context, viewModel, snackbarHostState, scope)
    }
}

/**
 * Builds and starts the tunnel on the IO dispatcher; every failure path records an error in
 * VpnState and shows a snackbar, so the UI leaves its connecting state.
 */
private fun startVpnService(
    context: Context,
    viewModel: MainViewModel,
    snackbarHostState: SnackbarHostState,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    // Set before the coroutine starts so the screen switches to its connecting look at once.
    VpnState.setConnecting("Подключаем VPN…", "Сервис")
    scope.launch(Dispatchers.IO) {
        // Reads the view model's latest state when the coroutine runs, not the value captured by
        // the last composition.
        val currentState = viewModel.state.value
        val vless = currentState?.subscription?.vless
        if (vless.isNullOrBlank()) {
            val message = "Нет VLESS-ссылки. Обновите данные в кабинете."
            VpnState.setError(message)
            snackbarHostState.showSnackbar(message)
            return@launch
        }

        // The project name is compared case-insensitively; a null manifest or project does not
        // match, so the VLESS path is used.
        val project = ManifestManager.current()?.primary?.project
        if (project.equals("shroud", ignoreCase = true)) {
            // Any exception from fallbackTransport is swallowed and treated the same as having no
            // fallback.
            val shroud = runCatching { viewModel.fallbackTransport() }.getOrNull()
            if (shroud == null) {
                // no fallback transport available: continue with VLESS
            } else {
                VpnState.setConnecting("Подключаем резервный канал…", "Shroud")
                val intent = Intent(context, ShroudVpnService::class.java)
                    .setAction("com.velrafen.client.action.START_SHROUD")
                    .putExtra("host", shroud.host)
                    .putExtra("port", shroud.port)
                    .putExtra("sni", shroud.sni)
                    .putExtra("user", shroud.user)
                    .putExtra("psk", shroud.psk)
                    .putExtra("spki", shroud.spki)
                // Foreground service start can throw, and the failure is reported instead of
                // crashing the coroutine.
                runCatching { ContextCompat.startForegroundService(context, intent) }
                    .onFailure { e ->
                        val message = "Не удалось запустить резервный транспорт: ${e.message.orEmpty()}"
                        VpnState.setError(message)
                        snackbarHostState.showSnackbar(message)
                    }
                // Returns here whether the Shroud start succeeded or failed, so the VLESS config
                // and the stats loop below are skipped.
                return@launch
            }
        }

        // Each data file must be larger than 1,000,000 bytes; a missing file has length 0 and
        // fails the check.
        val geoipReady = File(context.filesDir, "geoip.dat").length() > 1_000_000L &&
            File(context.filesDir, "geosite.dat").length() > 1_000_000L
        // Without usable geoip/geosite files the rule list is cleared
        val routingSettings = viewModel.routing.value?.let { routing ->
            if (geoipReady) routing else routing.copy(bypassPackages = emptyList())
        }
        // Any exception from parsing the link or building the config becomes a configuration error
        // and stops the start.
        val configJson = runCatching {
            XrayConfigBuilder.build(
                VlessParser.first(vless),
                routingSettings,
                File(context.filesDir, "access.log").absolutePath,
                ManifestManager.vlessAddress()?.takeIf { it.isNotBlank() },
            )
        }.getOrElse { error ->
            val message = "Ошибка конфигурации: ${error.message.orEmpty()}"
            VpnState.setError(message)
            snackbarHostState.showSnackbar(message)
            return@launch
        }

        // The bypass_packages extra is taken from the unmodified routing value, not from
        // routingSettings, so it keeps the list even when the geo files are not ready.
        val intent = Intent(context, ProxyVpnService::class.java)
            .setAction("com.velrafen.client.action.START_VPN")
            .putExtra("config_json", configJson)
            .putExtra("server_name", "Сервис")
            .putStringArrayListExtra(
                "bypass_packages",
                ArrayList(viewModel.routing.value?.bypassPackages ?: emptyList()),
            )
            .putExtra("access_key", viewModel.key.value)
            .putExtra("base_url", viewModel.baseUrl.value)
        // On failure VpnState is set to error and the snackbar is shown, but the code below still
        // runs.
        runCatching { ContextCompat.startForegroundService(context, intent) }
            .onFailure { error ->
                val message = "Не удалось запустить VPN: ${error.message.orEmpty()}"
                VpnState.setError(message)
                snackbarHostState.showSnackbar(message)
            }
        // Runs in its own coroutine so this one can finish; because it belongs to the screen's
        // scope, it stops when the screen leaves composition.
        scope.launch(Dispatchers.IO) { com.velrafen.client.core.CoreStatsReporter.runLoop(context) }
    }
}

/**
 * Sends stop actions to both service types, since either one may be running, then marks the state
 * disconnected.
 */
private fun stopVpnService(
    context: Context,
    snackbarHostState: SnackbarHostState,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    runCatching {
        val intent = Intent(context, ProxyVpnService::class.java)
            .setAction("com.velrafen.client.action.STOP_VPN")
        context.startService(intent)
    }.onFailure { error ->
        scope.launch {
            // startService may throw, so the error is shown from a coroutine because showSnackbar
            // suspends.
            snackbarHostState.showSnackbar("Не удалось остановить VPN: ${error.message.orEmpty()}")
        }
    }
    // Shroud работает в своём сервисе — останавливаем и его.
    runCatching {
        val intent = Intent(context, ShroudVpnService::class.java)
            .setAction("com.velrafen.client.action.STOP_SHROUD")
        // A failure to stop the Shroud service is ignored silently.
        context.startService(intent)
    }
    // Disconnected is set right after the stop intents are sent, without waiting for either
    // service to confirm.
    VpnState.setDisconnected()
}
