/*
 * Shows the signed-in app shell, or the login screen while the view model has no key. It also
 * turns a pending QR deep link into a login. Once signed in, it shows an update dialog and builds
 * the bottom-bar tabs from admin mode and the loaded service catalog. It keeps the selected tab by
 * id and draws the screen for that tab. TabId and TabItem describe the tabs, and
 * UpdateButtonContent labels the dialog's install button from the download progress and any saved
 * file.
 */
package com.velrafen.client.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.velrafen.client.DeepLinks
import com.velrafen.client.MainViewModel
import com.velrafen.client.update.UpdateManager
import com.velrafen.client.update.UpdateState

/**
 * Root composable: all screens share one MainViewModel and one SnackbarHostState, so a message
 * from any screen appears in the same host.
 */
@Composable
fun ProxyManagerApp(viewModel: MainViewModel = viewModel()) {
    val snackbar = remember { SnackbarHostState() }
    // Keyed on Unit, so the collector is started once and runs for as long as the composable stays
    // composed; each message waits until the snackbar before it has finished showing.
    LaunchedEffect(Unit) { viewModel.snackbar.collect { snackbar.showSnackbar(it) } }

    val key by viewModel.key.collectAsState()
    val qrLogin by DeepLinks.pendingLink.collectAsState()
    // The link is cleared before the login starts, so a recomposition or a later key change does
    // not run the same QR login twice; a link that arrives while a key is already set is dropped.
    LaunchedEffect(qrLogin) {
        val raw = qrLogin ?: return@LaunchedEffect
        DeepLinks.pendingLink.value = null
        if (raw.isNotBlank() && key.isBlank()) viewModel.loginWithQr(raw)
    }
    // The early return means nothing below is composed while signed out, so the dialog, service
    // loading and support-link effects only start once a key exists.
    if (key.isBlank()) {
        LoginScreen(viewModel, snackbar)
        return
    }

    val update by viewModel.updateAvailable.collectAsState()
    val savedUpdate by viewModel.savedUpdate.collectAsState()
    val updateProgress by viewModel.updateProgress.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val adminMode by viewModel.adminMode.collectAsState()
    // Saved across recreation, and nothing here sets it back to false, so after one dismissal the
    // dialog stays hidden while this saved state lives.
    var updateDismissed by rememberSaveable { mutableStateOf(false) }
    // A saved download alone is enough to show the dialog, even when no new version is reported.
    if ((update != null || savedUpdate != null) && !updateDismissed) {
        AlertDialog(
            onDismissRequest = { updateDismissed = true },
            title = { Text(if (updateProgress.running) "Загрузка обновления" else if (savedUpdate != null) "Обновление скачано" else "Доступно обновление") },
            text = {
                Text(
                    if (updateProgress.running) {
                        "Скачано ${updateProgress.percent}%. Загрузка продолжится в фоне, даже если свернуть приложение. Файл сохранится в «Загрузки»."
                    } else if (savedUpdate != null) {
                        "Версия ${savedUpdate?.version} уже скачана в «Загрузки». Установить сейчас?"
                    } else {
                        "Вышла версия ${update?.version}. APK скачается в «Загрузки», и загрузка продолжится, даже если свернуть приложение. Установить сейчас?"
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        updateDismissed = true
                        viewModel.installUpdate()
                    },
                    enabled = !updateProgress.running
                ) {
                    // While a download runs the button is disabled and shows the percentage
                    // instead of an install label.
                    UpdateButtonContent(updateProgress, savedUpdate)
                }
            },
            dismissButton = { TextButton(onClick = { updateDismissed = true }) { Text("Позже") } }
        )
    }

    // Заказанные услуги. Пока не подгрузились — почта и камеры скрыты;
    // вкладка появляется, только когда услуга заказана и активна.
    val services by viewModel.myServices.collectAsState()
    val appState by viewModel.state.collectAsState()
    // Reloads the catalog when the key or admin mode changes.
    LaunchedEffect(key, adminMode) { if (key.isNotBlank()) viewModel.loadMyServices() }
    val svcLoaded = services != null
    // Администратору почта и камеры доступны всегда, даже если эти услуги не активны.
    val mailUnlocked = adminMode || (svcLoaded && services?.catalog?.any { it.code == "mail" && it.active } == true)
    val cctvUnlocked = adminMode || (svcLoaded && services?.catalog?.any { it.code == "cctv" && it.active } == true)

    // CONNECT is added first and unconditionally, and SETTINGS last, so the optional tabs always
    // sit between Cabinet and Settings.
    val tabs = buildList {
        add(TabItem(TabId.CONNECT, "Подключить", Icons.Rounded.PowerSettingsNew))
        add(TabItem(TabId.CABINET, "Кабинет", Icons.Rounded.AccountBalanceWallet))
        if (mailUnlocked) add(TabItem(TabId.MAIL, "Почта", Icons.Rounded.Email))
        if (cctvUnlocked) add(TabItem(TabId.CCTV, "Камеры", Icons.Rounded.Videocam))
        if (adminMode) add(TabItem(TabId.ADMIN, "Админ", Icons.Rounded.AdminPanelSettings))
        add(TabItem(TabId.SETTINGS, "Настройки", Icons.Rounded.Settings))
    }
    // This stores a tab id, not a position. The list grows as services load or admin mode turns
    // on, and the selected tab stays the same one.
    val selectedId = rememberSaveable { mutableStateOf(TabId.CONNECT) }
    // Администратор мог выйти из режима администратора, пока была открыта вкладка "Админ".
    LaunchedEffect(adminMode, tabs.size) {
        // Only the admin case moves to a named tab. A tab that is no longer in the list falls
        // back to the first one.
        when {
            // This case is checked first, so a closed admin tab lands on Cabinet rather than on
            // the generic Connect fallback.
            selectedId.value == TabId.ADMIN && !adminMode ->
                selectedId.value = TabId.CABINET
            tabs.none { it.id == selectedId.value } ->
                selectedId.value = TabId.CONNECT
        }
    }
    // The collector restarts when the key or admin mode changes. The flow replays its last value
    // to each new collector, so null is skipped and a handled page is consumed.
    LaunchedEffect(key, adminMode) {
        // Clearing the value at the end of a handled page is what stops the replay from handling
        // it again after the next restart.
        DeepLinks.openSupport.collect { page ->
            if (page == null) return@collect
            if (key.isBlank()) {
                // With no key the page is handed over and left in the flow, not cleared.
                DeepLinks.requestSupportAfterLogin(page)
                return@collect
            }
            // The tab is switched before the page is requested, so the Cabinet screen is the one
            // composed to show it.
            selectedId.value = TabId.CABINET
            viewModel.showSupportPage(page)
            DeepLinks.openSupport.value = null
        }
    }
    // This covers the frame before the effect above corrects a tab that left the list. CONNECT is
    // always first, so the fallback is never empty.
    val current = tabs.firstOrNull { it.id == selectedId.value } ?: tabs.first()

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            // Only the current tab's screen is composed, so switching tabs drops the previous
            // screen's composition.
            when (current.id) {
                TabId.CONNECT -> ConnectScreen(viewModel, snackbar, onOpenCabinet = { selectedId.value = TabId.CABINET })
                TabId.CABINET -> CabinetScreen(viewModel, isLoading, snackbar)
                TabId.MAIL -> MailScreen(viewModel, snackbar)
                TabId.CCTV -> CctvScreen(viewModel, snackbar)
                TabId.ADMIN -> AdminScreen(viewModel, snackbar)
                TabId.SETTINGS -> SettingsScreen(viewModel, snackbar)
            }
            // The bar is drawn in the same Box on top of the screen content and aligned to the
            // bottom edge, not placed in a separate slot below it.
            NavigationBar(modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter)) {
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = tab.id == current.id,
                        onClick = { selectedId.value = tab.id },
                        icon = { Icon(tab.icon, contentDescription = tab.title) },
                        label = { Text(tab.title) }
                    )
                }
            }
            // The 72 dp bottom padding lifts snackbars above the navigation bar that shares this
            // Box.
            SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp))
        }
    }
}

/**
 * An enum value can be stored by rememberSaveable, which lets the selected tab survive recreation.
 */
enum class TabId { CONNECT, CABINET, MAIL, CCTV, ADMIN, SETTINGS }

data class TabItem(val id: TabId, val title: String, val icon: ImageVector)

/** The update button's label, as in SettingsScreen: progress while downloading, then what it installs. */
@Composable
fun RowScope.UpdateButtonContent(progress: UpdateState.Progress, savedUpdate: UpdateManager.SavedUpdate?) {
    /**
     * Progress is checked first, so a download in progress shows, for example, "Загрузка… 40%"
     * even when a saved update also exists.
     */
    Text(when {
        progress.running -> "Загрузка… ${progress.percent}%"
        savedUpdate != null -> "Установить скачанное обновление"
        else -> "Установить обновление"
    })
}
