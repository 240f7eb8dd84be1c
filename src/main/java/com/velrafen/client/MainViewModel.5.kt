package com.velrafen.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velrafen.client.core.ManifestManager
import com.velrafen.client.core.V2RayController
import com.velrafen.client.update.UpdateManager
import com.velrafen.client.update.UpdateState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository = SettingsRepository(application)

    /**
     * These flows copy the repository values once, at construction. Later writes to the repository
     * do not show up here unless the flow is set as well.
     */
    private val _key = MutableStateFlow(repository.accessKey)
    val key = _key.asStateFlow()
    private val _baseUrl = MutableStateFlow(repository.baseUrl)
    val baseUrl = _baseUrl.asStateFlow()

    private val _state = MutableStateFlow<AppState?>(null)
    val state = _state.asStateFlow()
    private val _appInfo = MutableStateFlow<AppInfo?>(null)
    val appInfo = _appInfo.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    /** تشخيص البريد. */
    private val _mailDiag = MutableStateFlow("")
    val mailDiag: StateFlow<String> = _mailDiag
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    /**
     * There is no replay, so messages emitted while nothing is collecting are lost. The four extra
     * slots only buffer for collectors that are slow.
     */
    private val _snackbar = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val snackbar = _snackbar.asSharedFlow()

    // تسجيل الدخول برقم الهاتف
    private val _authStage = MutableStateFlow("phone")
    val authStage = _authStage.asStateFlow()
    private val _authPhone = MutableStateFlow(repository.phone)
    val authPhone = _authPhone.asStateFlow()
    private val _authBusy = MutableStateFlow(false)
    val authBusy = _authBusy.asStateFlow()
    private val _authMessage = MutableStateFlow<String?>(null)
    val authMessage = _authMessage.asStateFlow()

    private val _updateAvailable = MutableStateFlow<AppInfo?>(null)
    val updateAvailable = _updateAvailable.asStateFlow()
    private val _updateChecking = MutableStateFlow(false)
    val updateChecking = _updateChecking.asStateFlow()
    private val _updating = MutableStateFlow(false)
    val updating = _updating.asStateFlow()
    /** Persisted partial download, if any. */
    private val _savedUpdate = MutableStateFlow<UpdateManager.SavedUpdate?>(null)
    val savedUpdate = _savedUpdate.asStateFlow()
    /**
     * This is the shared UpdateState.progress flow itself, not a copy, so every observer sees the
     * same progress.
     */
    val updateProgress = UpdateState.progress

    /**
     * The routing is parsed once from the stored JSON when the view model is created.
     */
    private val _routing = MutableStateFlow(ApiClient.parseRouting(repository.routingJson))
    val routing = _routing.asStateFlow()
    private val _support = MutableStateFlow<List<SupportMessage>>(emptyList())
    val support = _support.asStateFlow()
    private val _supportBusy = MutableStateFlow(false)
    val supportBusy = _supportBusy.asStateFlow()

    /**
     * The internal backing flows can be written from other code in the module. The public
     * read-only views are for observers.
     */
    internal val _adminMode = MutableStateFlow(repository.adminMode)
    val adminMode = _adminMode.asStateFlow()
    internal val _cctvMe = MutableStateFlow<CctvMe?>(null)
    val cctvMe = _cctvMe.asStateFlow()
    internal val _cctvAdmin = MutableStateFlow<CctvAdminOverview?>(null)
    val cctvAdmin = _cctvAdmin.asStateFlow()
    internal val _cctvBusy = MutableStateFlow(false)
    val cctvBusy = _cctvBusy.asStateFlow()

    private val _myServices = MutableStateFlow<MyServicesPayload?>(null)
    val myServices = _myServices.asStateFlow()
    private val _servicesBusy = MutableStateFlow(false)
    val servicesBusy = _servicesBusy.asStateFlow()
    internal val _adminServices = MutableStateFlow<AdminServicesOverview?>(null)
    val adminServices = _adminServices.asStateFlow()
    internal val _adminBusy = MutableStateFlow(false)
    val adminBusy = _adminBusy.asStateFlow()

    internal val _adminOverview = MutableStateFlow<AdminOverview?>(null)
    val adminOverview = _adminOverview.asStateFlow()
    internal val _adminMessages = MutableStateFlow<Map<Int, List<SupportMessage>>>(emptyMap())
    val adminMessages = _adminMessages.asStateFlow()

    internal val _routingPending = MutableStateFlow<List<RoutingRequest>>(emptyList())
    val routingPending = _routingPending.asStateFlow()

    internal val _bypassPackages = MutableStateFlow<List<BypassPackage>>(emptyList())
    val bypassPackages = _bypassPackages.asStateFlow()
    internal val _clientAppSettings = MutableStateFlow(ClientAppSettings())
    val clientAppSettings = _clientAppSettings.asStateFlow()
    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val installedApps = _installedApps.asStateFlow()
    private val _appsBusy = MutableStateFlow(false)
    val appsBusy = _appsBusy.asStateFlow()
    private val _appSuggestions = MutableStateFlow<List<AppSuggestion>>(emptyList())
    val appSuggestions = _appSuggestions.asStateFlow()
    internal val _marketing = MutableStateFlow<MarketingInfo?>(null)
    val marketing = _marketing.asStateFlow()
    internal val _marketingBusy = MutableStateFlow(false)
    val marketingBusy = _marketingBusy.asStateFlow()
    internal val _adminMarketing = MutableStateFlow<MarketingAdmin?>(null)
    val adminMarketing = _adminMarketing.asStateFlow()
    private val _adminThreadId = MutableStateFlow(0)
    val adminThreadId = _adminThreadId.asStateFlow()
    private val _adminFocusThread = MutableStateFlow(0)
    val adminFocusThread = _adminFocusThread.asStateFlow()
    internal val _adminClients = MutableStateFlow<List<AdminClient>>(emptyList())
    val adminClients = _adminClients.asStateFlow()
    internal val _adminStats = MutableStateFlow(AdminStats())
    val adminStats = _adminStats.asStateFlow()
    internal val _adminPlans = MutableStateFlow<List<AdminPlan>>(emptyList())
    val adminPlans = _adminPlans.asStateFlow()
    internal val _adminPayments = MutableStateFlow<List<AdminPayment>>(emptyList())
    val adminPayments = _adminPayments.asStateFlow()
    internal val _qrTicket = MutableStateFlow<String?>(null)
    val qrTicket = _qrTicket.asStateFlow()
    internal val _qrBusy = MutableStateFlow(false)
    val qrBusy = _qrBusy.asStateFlow()
    internal val _adminServers = MutableStateFlow(ServersInfo())
    val adminServers = _adminServers.asStateFlow()
    internal val _serversBusy = MutableStateFlow(false)
    val serversBusy = _serversBusy.asStateFlow()
    internal val _deployerCenter = MutableStateFlow("192.168.0.78")
    val deployerCenter = _deployerCenter.asStateFlow()
    internal val _deployerBusy = MutableStateFlow(false)
    val deployerBusy = _deployerBusy.asStateFlow()
    internal val _deployerStatus = MutableStateFlow<String?>(null)
    val deployerStatus = _deployerStatus.asStateFlow()
    internal val _deployerLog = MutableStateFlow("")
    val deployerLog = _deployerLog.asStateFlow()

    internal val _mailBaseUrl = MutableStateFlow(repository.mailBaseUrl)
    val mailBaseUrl = _mailBaseUrl.asStateFlow()
    internal val _mailToken = MutableStateFlow(repository.mailToken)
    val mailToken = _mailToken.asStateFlow()

    internal val _mailProfile = MutableStateFlow<MailProfile?>(null)
    val mailProfile = _mailProfile.asStateFlow()
    internal val _mailBusy = MutableStateFlow(false)
    val mailBusy = _mailBusy.asStateFlow()
    internal val _mailPlans = MutableStateFlow<List<MailPlan>>(emptyList())
    val mailPlans = _mailPlans.asStateFlow()

    internal val _mailboxes = MutableStateFlow<List<Mailbox>>(emptyList())
    val mailboxes = _mailboxes.asStateFlow()
    internal val _selectedMailboxId = MutableStateFlow(0)
    val selectedMailboxId = _selectedMailboxId.asStateFlow()
    private val _mailInbox = MutableStateFlow<List<MailMessage>>(emptyList())
    val mailInbox = _mailInbox.asStateFlow()
    private val _mailInboxTotal = MutableStateFlow(0)
    val mailInboxTotal = _mailInboxTotal.asStateFlow()
    private val _mailInboxOffset = MutableStateFlow(0)
    val mailInboxOffset = _mailInboxOffset.asStateFlow()
    private val _mailSearch = MutableStateFlow("")
    val mailSearch = _mailSearch.asStateFlow()
    private val _mailMessage = MutableStateFlow<MailMessage?>(null)
    val mailMessage = _mailMessage.asStateFlow()
    private val _mailInboxBusy = MutableStateFlow(false)
    val mailInboxBusy = _mailInboxBusy.asStateFlow()
    private val _mailSendBusy = MutableStateFlow(false)
    val mailSendBusy = _mailSendBusy.asStateFlow()
    private val _mailDraftBusy = MutableStateFlow(false)
    val mailDraftBusy = _mailDraftBusy.asStateFlow()
    private val _mailFolder = MutableStateFlow("inbox")
    val mailFolder = _mailFolder.asStateFlow()
    /** UID of the draft currently open in compose (empty = none). */
    private val _mailDraftUid = MutableStateFlow("")
    val mailDraftUid = _mailDraftUid.asStateFlow()

    /** Pending compose attachments. */
    internal val _mailComposeAttachments = MutableStateFlow<List<MailAttachment>>(emptyList())
    val mailComposeAttachments = _mailComposeAttachments.asStateFlow()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Cleanup runs before saved() is read, so _savedUpdate shows what is left after the
            // cache is cleaned.
            UpdateManager.cleanupCache(getApplication())
            _savedUpdate.value = UpdateManager.saved(getApplication())
            // حدّث ملفي الجغرافية (GeoIP/GeoSite) في الخلفية.
            runCatching { V2RayController.ensureGeoAssets(getApplication()) }
        }
        // متابعة نسبة تحميل التحديث حيّاً.
        val initial = UpdateState.progress.value
        // Any value equal to the one read at construction is ignored, not only the first replayed
        // one. So the current progress replayed on subscribe never sets _updating, and later
        // emissions equal to that starting value do not change it either.
        viewModelScope.launch {
            UpdateState.progress.collect { p -> if (p != initial) _updating.value = p is UpdateState.Progress }
        }
        // مراقبة تغيّر السيرفر في الخلفية.
        viewModelScope.launch(Dispatchers.IO) {
            val app = getApplication<Application>()
            // The cached manifest is loaded before the network refresh, so current() can already
            // return a value while the first refresh is still running.
            ManifestManager.loadCached(app)
            ManifestManager.refresh(app, true)
            // This loop has no exit. It ends only when viewModelScope is cancelled, which happens
            // at the delay call.
            while (true) {
                // 5 * 60_000 ms = 300,000 ms between refreshes. The first periodic refresh comes
                // five minutes after the initial refresh above.
                delay(5 * 60_000L)  // 5 دقائق
                val before = ManifestManager.current()
                val result = ManifestManager.refresh(app, true)
                // أعد تقييم الـ VPN فقط إذا تغيّر الـ primary فعلاً
                val manifest = result.manifest
                // A reconnect needs both a snapshot from before the refresh and a manifest from
                // it, and their primary values must differ. If the refresh returns no manifest, or
                // there was no earlier manifest, the VPN is left alone.
                if (manifest != null && before != null && manifest.primary != before.primary) {
                    // Only a running VPN is restarted. When the VPN is disconnected, the change in
                    // primary is just recorded by the refresh.
                    if (VpnState.status.value.connected) {
                        // السيرفر تغيّر والـ VPN نشط → أعد التشغيل بالسيرفر الجديد
                        reconnectVpn(app, manifest)
                    }
                }
            }
        }
        // Without a stored access key, neither refresh() nor startPush() runs at startup.
        if (_key.value.isNotBlank()) {
            refresh()
            // يُشغَّل الـ push بعد مهلة قصيرة من التحديث.
            viewModelScope.launch { delay(1200); startPush() }
        }
    }

    /**
     * This flow is typed Any?, so readers must check the actual type before they use the value.
     */
    internal val _mailService = MutableStateFlow<Any?>(null)
    val mailService = _mailService.asStateFlow()
    internal val _adminMailboxes = MutableStateFlow<List<AdminMailbox>>(emptyList())
    val adminMailboxes = _adminMailboxes.asStateFlow()

}
