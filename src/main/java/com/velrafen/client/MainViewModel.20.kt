package com.velrafen.client

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import com.velrafen.client.core.ManifestManager
import com.velrafen.client.core.VlessParser
import com.velrafen.client.core.XrayConfigBuilder
import com.velrafen.client.shroud.ShroudVpnService
import com.velrafen.client.vpn.ProxyVpnService
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _key = MutableStateFlow("")
    private val _baseUrl = MutableStateFlow("")
    private val _state = MutableStateFlow<AppState?>(null)
    val state: StateFlow<AppState?> = _state.asStateFlow()

    /**
     * tryEmit never suspends. Up to 8 messages wait for a slow collector, and further ones are
     * dropped.
     */
    private val _snackbar = MutableSharedFlow<String>(extraBufferCapacity = 8)

    private val routing: StateFlow<RoutingInfo?> = MutableStateFlow<RoutingInfo?>(null)

    fun emit(message: String) { _snackbar.tryEmit(message) }

    data class PendingMailAttachment(val name: String, val type: String, val bytes: ByteArray)

    /**
     * Builds the whole new config before stopping anything, so an early return leaves the current
     * tunnel running. The Shroud path is used only when the primary project is "shroud" and a
     * fallback transport is available; otherwise the VLESS subscription is required.
     */
    private suspend fun reconnectVpn(context: Application, manifest: ManifestManager.SignedManifest) {
        val fb: FallbackTransport? =
            if (manifest.primary.project.equals("shroud", ignoreCase = true)) {
                // A throwing fallbackTransport() becomes null, which falls through to the VLESS
                // path instead of aborting.
                runCatching { fallbackTransport() }.getOrNull()
            } else null

        var configJson: String? = null
        if (fb == null) {
            val sub = _state.value?.subscription
                ?: return emit("Переключение сервера отложено: нет VLESS-состояния")
            val vless = sub.vless
                ?: return emit("Переключение сервера отложено: нет VLESS-состояния")
            // Geo rules are only usable once both geo databases are fully present.
            val geoReady = File(context.filesDir, "geoip.dat").length() > 1_000_000 &&
                File(context.filesDir, "geosite.dat").length() > 1_000_000
            val routingConfig = routing.value?.let {
                // Without both geo databases, the per-app bypass list is left out of the Xray
                // routing config.
                if (geoReady) it else it.copy(bypassPackages = emptyList())
            }
            // A blank IP falls back to the manifest domain.
            val resolvedAddress = manifest.primary.ip.takeIf { it.isNotBlank() } ?: manifest.primary.domain
            configJson = runCatching {
                // Only the first profile in the VLESS subscription is used.
                val profile = VlessParser.first(vless)
                XrayConfigBuilder.build(profile, routingConfig, File(context.filesDir, "access.log").absolutePath, resolvedAddress)
            }.getOrElse { return emit("Переключение сервера не выполнено: ${it.message.orEmpty()}") }
        }

        /**
         * Both services are stopped whichever one is active. A failure to stop is ignored so the
         * switch still proceeds.
         */
        runCatching {
            context.startService(
                Intent(context, ProxyVpnService::class.java)
                    .setAction("com.velrafen.client.action.STOP_VPN")
            )
            context.startService(
                Intent(context, ShroudVpnService::class.java)
                    .setAction("com.velrafen.client.action.STOP_SHROUD")
            )
        }
        // Let the stopped services shut down before starting the new one.
        delay(700)

        VpnState.setConnecting("Переключение сервера…", "Сервис")
        val intent = if (fb != null) {
            Intent(context, ShroudVpnService::class.java)
                .setAction("com.velrafen.client.action.START_SHROUD")
                .putExtra("host", fb.host)
                .putExtra("port", fb.port)
                .putExtra("sni", fb.sni)
                .putExtra("user", fb.user)
                .putExtra("psk", fb.psk)
                .putExtra("spki", fb.spki)
        } else {
            val currentRouting = routing.value
            Intent(context, ProxyVpnService::class.java)
                .setAction("com.velrafen.client.action.START_VPN")
                .putExtra("config_json", configJson)
                .putExtra("server_name", "Сервис")
                .putStringArrayListExtra("bypass_packages", ArrayList(currentRouting?.bypassPackages.orEmpty()))
                .putExtra("access_key", _key.value)
                .putExtra("base_url", _baseUrl.value)
        }
        try {
            ContextCompat.startForegroundService(context, intent)
        } catch (error: Throwable) {
            VpnState.setError("Не удалось переключиться: ${error.message.orEmpty()}")
        }
        emit("Сервер переключён без переустановки приложения")
    }
}
