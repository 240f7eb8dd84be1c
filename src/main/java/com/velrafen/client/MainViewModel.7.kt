package com.velrafen.client

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velrafen.client.push.PushService
import com.velrafen.client.shroud.ShroudVpnService
import com.velrafen.client.update.UpdateManager
import com.velrafen.client.update.UpdateService
import com.velrafen.client.update.UpdateState
import com.velrafen.client.vpn.ProxyVpnService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds the API key, the fetched subscription [AppState] and user-facing
 * status/error messages, and exposes actions that call the API and publish
 * the result as [StateFlow]s.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository(application)

    private val _key = MutableStateFlow(repository.apiKey)
    val key: StateFlow<String> = _key

    private val _baseUrl = MutableStateFlow(repository.baseUrl)
    val baseUrl: StateFlow<String> = _baseUrl

    private val _state = MutableStateFlow<AppState?>(repository.lastState)
    val state: StateFlow<AppState?> = _state

    private val _appInfo = MutableStateFlow<AppInfo?>(repository.appInfo)
    val appInfo: StateFlow<AppInfo?> = _appInfo

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _updateAvailable = MutableStateFlow<AppInfo?>(null)

    private val _updateChecking = MutableStateFlow(false)

    private val _updating = MutableStateFlow(false)
    val updating: StateFlow<Boolean> = _updating

    /** Downloaded APK waiting in app storage; null when there is none. */
    private val _savedUpdate = MutableStateFlow(UpdateManager.saved(application))
    val savedUpdate: StateFlow<UpdateManager.SavedUpdate?> = _savedUpdate

    /** The effective routing table, seeded from the cache. */
    private val _routing = MutableStateFlow(ApiClient.parseRouting(repository.routingJson))
    val routing: StateFlow<RoutingInfo?> = _routing

    /** Support chat thread, mirrored from [AppState.messages]. */
    private val _support = MutableStateFlow<List<SupportMessage>>(emptyList())
    val support: StateFlow<List<SupportMessage>> = _support

    /** Whether the server trusts this key as admin. */
    private val _adminMode = MutableStateFlow(false)
    val adminMode: StateFlow<Boolean> = _adminMode

    private val _cctvMe = MutableStateFlow<CctvMe?>(null)

    private val _myServices = MutableStateFlow<MyServicesPayload?>(null)

    private val _adminServices = MutableStateFlow<AdminServicesOverview?>(null)

    private val _adminOverview = MutableStateFlow<AdminOverview?>(null)
    val adminOverview: StateFlow<AdminOverview?> = _adminOverview

    private val _adminMessages = MutableStateFlow<Map<Int, List<SupportMessage>>>(emptyMap())
    val adminMessages: StateFlow<Map<Int, List<SupportMessage>>> = _adminMessages

    private val _routingPending = MutableStateFlow<List<RoutingRequest>>(emptyList())
    val routingPending: StateFlow<List<RoutingRequest>> = _routingPending

    /** Packages the split tunneling screen lists for the client. */
    private val _bypassPackages = MutableStateFlow<List<BypassPackage>>(emptyList())
    val bypassPackages: StateFlow<List<BypassPackage>> = _bypassPackages

    private val _clientAppSettings =
        MutableStateFlow(ClientAppSettings())

    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    private val _appSuggestions = MutableStateFlow<List<AppSuggestion>>(emptyList())

    private val _marketing = MutableStateFlow<MarketingInfo?>(null)
    val marketing: StateFlow<MarketingInfo?> = _marketing

    private val _adminMarketing = MutableStateFlow<MarketingAdmin?>(null)

    /** The chat thread the admin panel has open; 0 = none. */
    private val _adminThreadId = MutableStateFlow(0)

    /** A thread the admin panel should focus; 0 = none. */
    private val _adminFocusThread = MutableStateFlow(0)

    private val _adminClients = MutableStateFlow<List<AdminClient>>(emptyList())
    private val _adminStats =
        MutableStateFlow(AdminStats())
    private val _adminPayments = MutableStateFlow<List<PendingPayment>>(emptyList())
    private val _adminPlans = MutableStateFlow<List<Plan>>(emptyList())

    private val _qrTicket = MutableStateFlow<QrTicket?>(null)
    val qrTicket: StateFlow<QrTicket?> = _qrTicket

    private val _qrBusy = MutableStateFlow(false)
    val qrBusy: StateFlow<Boolean> = _qrBusy

    fun loginWithQr(raw: String) {
        val token = QrCode.extractToken(raw)
        if (token.isNullOrBlank()) {
            emit("QR-код не распознан — попробуйте ещё раз")
            return
        }
        if (_qrBusy.value || _isLoading.value) return
        // A QR link may carry its own server; switch to it before the request
        // and switch back if the sign-in does not complete.
        val previousBase = _baseUrl.value
        QrCode.baseFromLink(raw)?.takeIf(String::isNotBlank)?.let { if (it != _baseUrl.value) setBaseUrl(it, refreshAfter = false) }
        _qrBusy.value = true
        _error.value = null
        viewModelScope.launch {
            var signedIn = false
            try {
                val resp = ApiClient.qrLogin(token, _baseUrl.value)
                val apiKey = resp.key
                if (resp.ok && !apiKey.isNullOrBlank()) {
                    signedIn = true
                    repository.saveKey(apiKey)
                    _key.value = apiKey
                    emit("Вход выполнен")
                    refresh()
                } else {
                    emit(resp.error?.takeIf { it.isNotBlank() }
                        ?: "Вход по QR отключён администратором")
                }
            } catch (e: Exception) {
                val msg = e.message?.takeIf { it.isNotBlank() } ?: "Не удалось войти по QR"
                emit(msg)
            } finally {
                if (!signedIn && _baseUrl.value != previousBase) {
                    setBaseUrl(previousBase, refreshAfter = false)
                }
                _qrBusy.value = false
            }
        }
    }

    fun setBaseUrl(rawBaseUrl: String, refreshAfter: Boolean = true) {
        repository.baseUrl = rawBaseUrl
        _baseUrl.value = repository.baseUrl
        if (refreshAfter && _key.value.isNotBlank()) refresh()
    }

    fun clearKey() {
        repository.clearKey()
        // Never carry admin mode across to the next key.
        repository.setAdminMode(false)
        _key.value = ""
        _state.value = null
        _appInfo.value = null
        _error.value = null
        _updateAvailable.value = null
        _support.value = emptyList()
        _adminOverview.value = null
        _adminMessages.value = emptyMap()
        _routingPending.value = emptyList()
        _bypassPackages.value = emptyList()
        _clientAppSettings.value = ClientAppSettings()
        _installedApps.value = emptyList()
        _appSuggestions.value = emptyList()
        _marketing.value = null
        _adminMarketing.value = null
        _adminThreadId.value = 0
        _adminFocusThread.value = 0
        _adminMode.value = false
        _adminClients.value = emptyList()
        _adminStats.value = AdminStats()
        _adminPayments.value = emptyList()
        _adminPlans.value = emptyList()
        _qrTicket.value = null
        _myServices.value = null
        _adminServices.value = null
        _cctvMe.value = null
        // Stop push polling for the removed key.
        PushService.stop(getApplication())
        // Tear the tunnel down with the key.
        runCatching {
            val app = getApplication<Application>()
            app.startService(
                Intent(app, ProxyVpnService::class.java)
                    .setAction("com.velrafen.client.action.STOP_VPN"),
            )
            app.startService(
                Intent(app, ShroudVpnService::class.java)
                    .setAction("com.velrafen.client.action.STOP_SHROUD"),
            )
        }
        VpnState.setDisconnected()
        emit("Ключ удалён")
    }

    /** Fallback transport for the current key and server. */
    suspend fun fallbackTransport(): FallbackTransport =
        ApiClient.getFallbackTransport(_key.value, _baseUrl.value)

    /**
     * Fetch the latest subscription state for the stored key. Updates
     * [state] on success; on failure keeps any previously shown state
     * and surfaces the error message instead.
     */
    fun refresh() {
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        _isLoading.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                val fresh = ApiClient.getState(currentKey, _baseUrl.value)
                _appInfo.value = fresh.appInfo
                val previous = _state.value
                // Reuse the previous state when its messages list is the same instance.
                val merged =
                    if (previous != null && previous.messages === fresh.messages) previous else fresh
                _state.value = merged
                _support.value = merged.messages
                repository.cache(merged, fresh.appInfo)
                loadRouting(force = previous == null || previous.routingVersion != merged.routingVersion)
                loadClientApps()
                checkForUpdate(automatic = true)
                // The cabinet toggle can change on any refresh.
                if (merged.cabinetEnabled) loadBuiltIns()
                if (_adminMode.value) refreshAdmin()
            } catch (e: Exception) {
                val message = e.message?.takeIf { it.isNotBlank() } ?: "Сбой сети"
                val current = _state.value
                if (message.contains("401") || message.contains("Недействительный")) {
                    // Invalid or revoked key; the check is a broad heuristic on
                    // the error text. The local cache is dropped; the running VPN
                    // and push service are stopped only when bound to this key.
                    repository.clearKey()
                    repository.appInfo = null
                    _key.value = ""
                    _appInfo.value = null
                    _support.value = emptyList()
                    _adminMode.value = false
                    _adminOverview.value = null
                    _adminMessages.value = emptyMap()
                    _routingPending.value = emptyList()
                    _clientAppSettings.value =
                        ClientAppSettings()
                    _installedApps.value = emptyList()
                    _appSuggestions.value = emptyList()
                    _marketing.value = null
                    _adminMarketing.value = null
                    _adminThreadId.value = 0
                    _adminFocusThread.value = 0
                    _adminClients.value = emptyList()
                    _adminPayments.value = emptyList()
                    _qrTicket.value = null
                    _myServices.value = null
                    _adminServices.value = null
                    repository.setAdminMode(false)
                    _state.value = null
                    val stalePush = repository.pushSubscription
                    val stillBound = VpnState.boundKey == currentKey ||
                        (stalePush != null && stalePush.key == currentKey)
                    if (stalePush != null && stalePush.key != currentKey) {
                        repository.clearPushSubscription()
                    }
                    if (stillBound) {
                        PushService.stop(getApplication())
                        runCatching {
                            val ctx = getApplication<Application>()
                            ctx.startService(
                                Intent(ctx, ProxyVpnService::class.java)
                                    .setAction("com.velrafen.client.action.STOP_VPN"),
                            )
                            ctx.startService(
                                Intent(ctx, ShroudVpnService::class.java)
                                    .setAction("com.velrafen.client.action.STOP_SHROUD"),
                            )
                        }
                        VpnState.setDisconnected()
                    }
                }
                _error.value = message
                if (current != null) {
                    val warning = "${current.lastFetchWarning} Update failed: $message".trim()
                    val offline = current.copy(
                        lastFetchWarning = warning,
                        lastFetchedAt = System.currentTimeMillis(),
                        tunnelLevelAtFetch = recordedTunnelLevel(),
                    )
                    _state.value = offline
                    repository.cache(offline, _appInfo.value)
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** Check for an update; unless [automatic], surface the result as a status message. */
    fun checkForUpdate(automatic: Boolean = false) {
        if (_updateChecking.value) return
        _updateChecking.value = true
        viewModelScope.launch {
            try {
                val found = UpdateManager.findUpdate(_baseUrl.value)
                _updateAvailable.value = found
                if (!automatic) {
                    emit(
                        if (found != null) {
                            "Доступно обновление ${found.version}"
                        } else {
                            "Обновлений нет"
                        },
                    )
                }
            } catch (e: Exception) {
                _updateAvailable.value = null
                if (!automatic) {
                    emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось проверить обновления")
                }
            } finally {
                _updateChecking.value = false
            }
        }
    }

    fun installUpdate() {
        if (_updating.value) return
        val context = getApplication<Application>()
        val checked = _updateAvailable.value
        // Already downloaded — install what is on disk instead of fetching again.
        val saved = UpdateManager.saved(context)
        if (saved != null && (checked == null || saved.versionCode >= checked.versionCode)) {
            _savedUpdate.value = saved
            installSavedUpdate()
            return
        }
        val found = checked
        if (found == null) {
            emit("Обновлений нет")
            return
        }
        _updating.value = true
        // The download runs in UpdateService.
        val started = UpdateService.start(context, _baseUrl.value, found)
        if (!started) {
            _updating.value = false
            emit("Не удалось запустить загрузку обновления")
            return
        }
        emit("Загрузка идёт в фоне — приложение можно свернуть")
    }

    /** Open the system installer for a downloaded update. */
    fun installSavedUpdate() {
        val context = getApplication<Application>()
        val file = _savedUpdate.value ?: UpdateManager.saved(context)
        if (file == null) {
            _savedUpdate.value = null
            emit("Скачанный файл не найден — скачайте обновление заново")
            return
        }
        _savedUpdate.value = file
        if (UpdateManager.install(context, file)) {
            emit("Открыт установщик обновления")
        } else {
            emit("Разрешите установку из этого источника и повторите")
        }
    }

    /** Delete a downloaded update without installing it. */
    fun deleteSavedUpdate() {
        val context = getApplication<Application>()
        UpdateManager.clearSaved(context)
        _savedUpdate.value = null
        UpdateState.reset()
        emit("Скачанный APK удалён")
    }

    /**
     * Pull this client's effective routing rules.
     *
     * The cached table is published first; the server is only asked when
     * [force] is set, there is no cached table, or the state reports a newer
     * routing version than the cached one.
     */
    fun loadRouting(force: Boolean = false) {
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        val cached = ApiClient.parseRouting(repository.routingJson)
        if (cached != null) _routing.value = cached
        val knownVersion = _state.value?.routingVersion ?: 0
        if (!force && cached != null && cached.version >= knownVersion) return
        viewModelScope.launch {
            try {
                val table = ApiClient.getRouting(currentKey, _baseUrl.value)
                _routing.value = table
                repository.cacheRouting(ApiClient.routingJson(table))
            } catch (e: Exception) {
                // Keep whatever table we already had — cache-seeded or server-sent.
            }
        }
    }

    fun loadClientApps() {
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        viewModelScope.launch {
            try {
                val settings = ApiClient.getClientApps(currentKey, _baseUrl.value)
                _clientAppSettings.value = settings
                repository.clientAppsJson = ApiClient.clientAppsJson(settings)
                if (settings.enabled) {
                    _appSuggestions.value = ApiClient.suggestApps(currentKey, _baseUrl.value)
                }
            } catch (e: Exception) {
                if (e.message?.contains("HTTP 401") == true) {
                    _clientAppSettings.value =
                        ClientAppSettings()
                    _appSuggestions.value = emptyList()
                    repository.clientAppsJson = null
                }
                // Other endpoint failures keep the previous visual config.
            }
        }
    }

}
