/*
 * Keeps the signed-in client's app state in one Android view model: each piece is a
 * MutableStateFlow exposed read-only, and several are seeded from SettingsRepository. Action
 * methods check the key and a busy flag, launch a coroutine in viewModelScope, and call ApiClient
 * with the current key and base URL. They then publish the result and report text through the
 * snackbar flow. The init block follows update progress and polls the signed manifest every five
 * minutes, moving a running VPN to a new primary server. Key, QR and phone-code sign-in each
 * persist the key, start push and call refresh, whose successful state fetch fans out to the other
 * loaders.
 */
package com.velrafen.client

import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velrafen.client.core.Bootstrap
import com.velrafen.client.core.DeployerClient
import com.velrafen.client.core.InstalledApps
import com.velrafen.client.core.ManifestManager
import com.velrafen.client.core.V2RayController
import com.velrafen.client.core.VlessParser
import com.velrafen.client.core.XrayConfigBuilder
import com.velrafen.client.push.PushService
import com.velrafen.client.shroud.ShroudVpnService
import com.velrafen.client.update.UpdateManager
import com.velrafen.client.update.UpdateService
import com.velrafen.client.update.UpdateState
import com.velrafen.client.vpn.ProxyVpnService
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
// Manifest refresh interval: 5 minutes
private const val MANIFEST_REFRESH_MS = 5 * 60_000L

/**
 * Holds the API key, the fetched subscription [AppState] and user-facing
 * status/error messages, and exposes actions that call the API and publish
 * the result as [StateFlow]s.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Persistent store for the key, base URL, phone, admin flag, routing cache, mail session and
     * toggles. The flows below are seeded from it once at construction. Setters write the
     * repository first and then read the value back into the flow, so observers see whatever the
     * repository actually stored.
     */
    internal val repository = SettingsRepository(application)

    /**
     * The access key; a blank value means nobody is signed in, and most actions capture it at call
     * time and return early when it is blank. The sign-in paths set it by assigning
     * repository.accessKey after writing it. clearKey or a refresh rejected as an invalid key
     * blanks it.
     */
    internal val _key = MutableStateFlow(repository.accessKey)
    val key = _key.asStateFlow()
    /**
     * Server root, read at the moment each ApiClient call is built, so changing it during a
     * request affects only later calls. setBaseUrl is its only writer.
     */
    internal val _baseUrl = MutableStateFlow(repository.baseUrl)
    val baseUrl = _baseUrl.asStateFlow()

    /**
     * Last state from ApiClient.getState. It is null before the first fetch, after clearKey and
     * after a refresh rejected as an invalid key. A state whose ok is false is still stored here,
     * alongside the error text.
     */
    private val _state = MutableStateFlow<AppState?>(null)
    val state = _state.asStateFlow()
    /**
     * Set by refresh from ApiClient.getAppVersion, or from the state's own app field when that
     * call throws or returns null.
     */
    private val _appInfo = MutableStateFlow<AppInfo?>(null)
    val appInfo = _appInfo.asStateFlow()
    /**
     * True while login or refresh is running; refresh and loginWithKey clear it in finally blocks,
     * and loginWithQr refuses to start while it is set.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()
    // Set while a request is in flight, so the same request can't be fired twice at once.
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    /** تشخيص البريد. */
    /** Последние 40 строк диагностики почты, новые сверху. */
    private val _mailDiag = MutableStateFlow("")
    /**
     * Only reportMailDiag writes this text; collectDiagnostics copies its first 20 lines, which
     * are the newest events, into the report.
     */
    val mailDiag: StateFlow<String> = _mailDiag
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    /**
     * Carrier for all user-facing messages. With no replay and eight extra buffer slots, the
     * tryEmit in emit never suspends. A message sent while nobody collects is dropped, and a slow
     * collector can lag at most eight messages before further ones are refused.
     */
    private val _snackbar = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val snackbar = _snackbar.asSharedFlow()

    // ---------------- Авторизация с экрана входа (телефон + код) ----------------
    // ---- Support auth state ----
    private val _authStage = MutableStateFlow("phone")
    /**
     * Stage of the phone sign-in screen, either "phone" or "code". requestAuthCode moves it to
     * "code" once the server accepts the number. resetAuth, a successful verification or a blank
     * stored phone move it back.
     */
    val authStage = _authStage.asStateFlow()
    /**
     * Seeded from the persisted phone, written only after a code request succeeds, and read by
     * verifyAuthCode as the number to verify.
     */
    private val _authPhone = MutableStateFlow(repository.phone)
    val authPhone = _authPhone.asStateFlow()
    /**
     * Set by the requestAuthCode and verifyAuthCode actions before they launch, and cleared in the
     * finally blocks of their private helpers.
     */
    private val _authBusy = MutableStateFlow(false)
    val authBusy = _authBusy.asStateFlow()
    /** Сообщение под полями авторизации. */
    private val _authMessage = MutableStateFlow<String?>(null)
    /**
     * On a successful code request the server's returned text is shown here rather than a fixed
     * message; validation and request errors use it too.
     */
    val authMessage = _authMessage.asStateFlow()

    // ---------------- Обновления ----------------
    // ---- App update state ----
    private val _updateAvailable = MutableStateFlow<AppInfo?>(null)
    /**
     * Update found by the last checkForUpdate; null when none was found or the check failed.
     * installUpdate compares it with any saved APK before downloading.
     */
    val updateAvailable = _updateAvailable.asStateFlow()
    /**
     * Re-entry guard: a second checkForUpdate while one runs returns at once, including the silent
     * check that refresh starts.
     */
    private val _updateChecking = MutableStateFlow(false)
    val updateChecking = _updateChecking.asStateFlow()
    /**
     * Set by installUpdate when the download starts and kept in step with UpdateState by
     * collectUpdateProgress, which clears it on an error or a finished download.
     */
    private val _updating = MutableStateFlow(false)
    val updating = _updating.asStateFlow()
    /** Persisted partial download, if any. */
    /** Downloaded APK waiting in app storage; null when there is none. */
    private val _savedUpdate = MutableStateFlow<UpdateManager.SavedUpdate?>(null)
    val savedUpdate = _savedUpdate.asStateFlow()
    /**
     * This is the shared UpdateState.progress flow itself, not a copy, so every observer sees the
     * same progress.
     * Unlike the flows above, this one is not created here but read from UpdateState. This view
     * model holds no mutable source for update progress.
     */
    val updateProgress = UpdateState.progress

    // ---------------- Роутинг ----------------
    // ---- Client-facing info ----
    /** The effective routing table, seeded from the cache. */
    private val _routing = MutableStateFlow(ApiClient.parseRouting(repository.routingJson))
    /**
     * Seeded synchronously from the cached routing JSON, so a table exists before any network
     * call. The private loadRouting replaces it with the server's table and writes the raw JSON
     * back to the cache.
     */
    val routing = _routing.asStateFlow()
    // ---------------- Поддержка ----------------
    private val _support = MutableStateFlow<List<SupportMessage>>(emptyList())
    /**
     * The client's own support chat, kept sorted by message id, free of duplicate ids and capped
     * at the newest 200 by the private loadSupport.
     */
    val support = _support.asStateFlow()
    private val _supportBusy = MutableStateFlow(false)
    val supportBusy = _supportBusy.asStateFlow()

    /**
     * These flows are internal so the run* helpers, which take this view model, can read and
     * update them.
     */
    // ---------------- Режим администратора ----------------
    // ---- Admin ----
    /** Whether the server trusts this key as admin. */
    internal val _adminMode = MutableStateFlow(repository.adminMode)
    /**
     * Seeded from the persisted flag and overwritten by each successful refresh from the state's
     * admin field. clearKey, exitAdmin and a rejected key force it to false. Each admin load
     * method returns without a request while it is false.
     */
    val adminMode = _adminMode.asStateFlow()
    // ---------------- Наблюдение (CCTV) ----------------
    private val _cctvMe = MutableStateFlow<CctvMe?>(null)
    /**
     * The caller's own CCTV service. It is null only until the first loadCctvMe, because a failed
     * load stores a CctvMe that carries the error instead.
     */
    val cctvMe = _cctvMe.asStateFlow()
    /**
     * Admin CCTV overview, replaced by each successful loadCctvAdmin and left unchanged when a
     * load fails.
     */
    internal val _cctvAdmin = MutableStateFlow<CctvAdminOverview?>(null)
    val cctvAdmin = _cctvAdmin.asStateFlow()
    /**
     * Guards saveCctvService and deleteCctvService so that only one CCTV change runs at a time.
     */
    internal val _cctvBusy = MutableStateFlow(false)
    val cctvBusy = _cctvBusy.asStateFlow()

    // ---------------- Мои сервисы ----------------
    private val _myServices = MutableStateFlow<MyServicesPayload?>(null)
    /**
     * Services the caller holds or has requested; replaced on each successful loadMyServices and
     * kept on failure.
     */
    val myServices = _myServices.asStateFlow()
    /**
     * Unlike most busy flags here, loadMyServices and requestService set this inside the launched
     * coroutine and clear it after their runCatching rather than in a finally block. Only
     * requestService checks it before starting.
     */
    private val _servicesBusy = MutableStateFlow(false)
    val servicesBusy = _servicesBusy.asStateFlow()
    // ---------------- Админ: сервисы ----------------
    internal val _adminServices = MutableStateFlow<AdminServicesOverview?>(null)
    /**
     * Admin view of service requests, loaded only in admin mode.
     */
    val adminServices = _adminServices.asStateFlow()
    /** Общий индикатор работы любой админ-операции. */
    // Set while an admin request is in flight.
    internal val _adminBusy = MutableStateFlow(false)
    /**
     * Admin actions that find it set return silently, without a message. It is cleared either in
     * the launched coroutine's finally block or by the helper an action delegates to, such as
     * runAdminCreateClient, runAdminClientAction and runAddMailDomain.
     */
    val adminBusy = _adminBusy.asStateFlow()

    // ---------------- Админ ----------------
    internal val _adminOverview = MutableStateFlow<AdminOverview?>(null)
    /**
     * Dashboard data from ApiClient.adminOverview; kept when a load fails and cleared whenever
     * admin mode is switched off.
     */
    val adminOverview = _adminOverview.asStateFlow()
    // --- Admin: общая рассылка и чат с пользователями ---
    /** Кэш сообщений чата по id клиента. */
    internal val _adminMessages = MutableStateFlow<Map<Int, List<SupportMessage>>>(emptyMap())
    /**
     * The last id in a thread's list is what openAdminThread and loadAdminSupport send as the
     * starting point, so only newer messages are fetched.
     */
    val adminMessages = _adminMessages.asStateFlow()

    /**
     * Routing requests waiting for an admin decision: the first element of the pair that
     * ApiClient.adminRouting returns.
     */
    private val _routingPending = MutableStateFlow<List<RoutingRequest>>(emptyList())
    val routingPending = _routingPending.asStateFlow()

    /** Packages the split tunneling screen lists for the client. */
    internal val _bypassPackages = MutableStateFlow<List<BypassPackage>>(emptyList())
    val bypassPackages = _bypassPackages.asStateFlow()
    // ---------------- Приложения ----------------
    // ---- Client app controls ----
    private val _clientAppSettings =
        MutableStateFlow(ClientAppSettings())
    /**
     * Starts from the default ClientAppSettings and returns to it when the key is cleared. Its
     * proMode and catalog decide whether installed apps are scanned.
     */
    val clientAppSettings = _clientAppSettings.asStateFlow()
    /**
     * Installed packages listed for split tunneling; filled only while proMode is on and emptied
     * otherwise.
     */
    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val installedApps = _installedApps.asStateFlow()
    /**
     * Keeps setProMode, toggleClientApp and suggestClientApp from overlapping; a call that finds
     * it set returns silently.
     */
    private val _appsBusy = MutableStateFlow(false)
    val appsBusy = _appsBusy.asStateFlow()
    /**
     * Apps the server proposes for bypass, loaded for admins by loadAdminAppSuggestions and
     * cleared when admin mode ends.
     */
    private val _appSuggestions = MutableStateFlow<List<AppSuggestion>>(emptyList())
    val appSuggestions = _appSuggestions.asStateFlow()
    // ---------------- Реклама ----------------
    // ---- Marketing client ----
    internal val _marketing = MutableStateFlow<MarketingInfo?>(null)
    /**
     * Copied from each fetched state's marketing field by refresh and cleared with the key.
     */
    val marketing = _marketing.asStateFlow()
    internal val _marketingBusy = MutableStateFlow(false)
    val marketingBusy = _marketingBusy.asStateFlow()
    // ---- Marketing admin ----
    internal val _adminMarketing = MutableStateFlow<MarketingAdmin?>(null)
    /**
     * Admin marketing settings; each save, promo toggle or promo removal replaces the whole object
     * with the one the server returns.
     */
    val adminMarketing = _adminMarketing.asStateFlow()
    // Fil de discussion actuellement ouvert dans la vue admin.
    /** The chat thread the admin panel has open; 0 = none. */
    private val _adminThreadId = MutableStateFlow(0)
    val adminThreadId = _adminThreadId.asStateFlow()
    // Discussion à cibler depuis le tableau de bord.
    /** A thread the admin panel should focus; 0 = none. */
    private val _adminFocusThread = MutableStateFlow(0)
    val adminFocusThread = _adminFocusThread.asStateFlow()
    // ---- Admin : Catalogue ----
    internal val _adminClients = MutableStateFlow<List<AdminClient>>(emptyList())
    /**
     * Admin catalogue of clients, stats, plans and pending payments. runAdminCreateClient and
     * runAdminClientAction also patch the client list locally before the server list reloads.
     */
    val adminClients = _adminClients.asStateFlow()
    internal val _adminStats = MutableStateFlow(AdminStats())
    val adminStats = _adminStats.asStateFlow()
    internal val _adminPlans = MutableStateFlow<List<Plan>>(emptyList())
    val adminPlans = _adminPlans.asStateFlow()
    internal val _adminPayments = MutableStateFlow<List<PendingPayment>>(emptyList())
    val adminPayments = _adminPayments.asStateFlow()
    /**
     * QR sign-in ticket made by adminMakeQr for a client. It is cleared by clearQrTicket, by
     * clearKey and whenever a client is deleted.
     */
    private val _qrTicket = MutableStateFlow<QrTicket?>(null)
    val qrTicket = _qrTicket.asStateFlow()
    /**
     * Shared by loginWithQr and adminMakeQr; loginWithQr refuses to start while it is set, but
     * adminMakeQr does not check it.
     */
    private val _qrBusy = MutableStateFlow(false)
    val qrBusy = _qrBusy.asStateFlow()
    // Infos serveurs (admin) + état du déployeur.
    internal val _adminServers = MutableStateFlow<ServersInfo?>(null)
    /**
     * Server list and deployer details for admins. serversBusy keeps loadAdminServers and
     * applyAdminServers from overlapping.
     */
    val adminServers = _adminServers.asStateFlow()
    internal val _serversBusy = MutableStateFlow(false)
    val serversBusy = _serversBusy.asStateFlow()
    // ---------------- Деплой-центр ----------------
    internal val _deployerCenter = MutableStateFlow(Bootstrap.LOCAL_HOST?.substringBefore(':') ?: "192.168.0.78")
    /**
     * Deployer center host taken from Bootstrap.LOCAL_HOST without its port, so "host:8443"
     * becomes "host"; a fixed default is used when LOCAL_HOST is null. setDeployerCenter trims
     * user input into it.
     */
    val deployerCenter = _deployerCenter.asStateFlow()
    /**
     * Set by deployerPing and deployerBootstrap for their duration; the other deployer calls leave
     * it alone.
     */
    internal val _deployerBusy = MutableStateFlow(false)
    val deployerBusy = _deployerBusy.asStateFlow()
    /**
     * Last deployer status JSON; deployerPing stores it on success, and setDeployerStatus lets the
     * UI store other results.
     */
    private val _deployerStatus = MutableStateFlow<JSONObject?>(null)
    val deployerStatus = _deployerStatus.asStateFlow()
    /**
     * Deployer job log text, written only through setDeployerLog.
     */
    private val _deployerLog = MutableStateFlow("")
    val deployerLog = _deployerLog.asStateFlow()

    // ---------------- Почта ----------------
    // ---- Webmail ----
    internal val _mailBaseUrl = MutableStateFlow(repository.mailBaseUrl)
    /**
     * Mail server root, seeded from the repository. Only registerMailbox and the diagnostics
     * report use it; the other mail calls go through the main base URL.
     */
    val mailBaseUrl = _mailBaseUrl.asStateFlow()
    /**
     * Mail session token; a blank value means no mail session, and the inbox, message and send
     * actions then return early. It is set together with the persisted token and profile email
     * after SSO, provisioning or registration.
     */
    internal val _mailToken = MutableStateFlow(repository.mailToken)
    val mailToken = _mailToken.asStateFlow()

    /**
     * Profile of the mail account. mailSetWebPassword marks webPasswordSet on it locally once the
     * server accepts a password.
     */
    internal val _mailProfile = MutableStateFlow<MailProfile?>(null)
    val mailProfile = _mailProfile.asStateFlow()
    /**
     * Shared by the account-level mail actions: SSO login, refreshMail, provisioning, registration
     * and setting the web password. Each returns at once while it is set.
     */
    internal val _mailBusy = MutableStateFlow(false)
    val mailBusy = _mailBusy.asStateFlow()
    // Tariff plans loaded from the backend.
    private val _mailPlans = MutableStateFlow<List<MailPlan>>(emptyList())
    val mailPlans = _mailPlans.asStateFlow()

    // ---- Client Mail ----
    private val _mailboxes = MutableStateFlow<List<MailboxSummary>>(emptyList())
    /**
     * Mailboxes of the mail session; loadMailboxes replaces the list and then fixes the selection
     * against it.
     */
    val mailboxes = _mailboxes.asStateFlow()
    /**
     * Selected mailbox id, where 0 means none. The per-mailbox actions below reject ids of 0 or
     * less.
     */
    private val _selectedMailboxId = MutableStateFlow(0)
    val selectedMailboxId = _selectedMailboxId.asStateFlow()
    /**
     * One page of the current folder, at most 40 messages, stored next to the total count and the
     * offset the server reports for that page.
     */
    private val _mailInbox = MutableStateFlow<List<MailMessageSummary>>(emptyList())
    val mailInbox = _mailInbox.asStateFlow()
    private val _mailInboxTotal = MutableStateFlow(0)
    val mailInboxTotal = _mailInboxTotal.asStateFlow()
    private val _mailInboxOffset = MutableStateFlow(0)
    val mailInboxOffset = _mailInboxOffset.asStateFlow()
    /**
     * Current search text. selectMailFolder clears it, and the reloads after delete, move and send
     * reuse it.
     */
    private val _mailSearch = MutableStateFlow("")
    val mailSearch = _mailSearch.asStateFlow()
    /**
     * Message open in the reader; cleared when the mailbox or folder changes, or when the open
     * message is deleted or moved.
     */
    private val _mailMessage = MutableStateFlow<MailMessageDetail?>(null)
    val mailMessage = _mailMessage.asStateFlow()
    // Loader dédié aux listes du client mail (dossiers, messages, recherche), distinct de mailBusy.
    private val _mailInboxBusy = MutableStateFlow(false)
    val mailInboxBusy = _mailInboxBusy.asStateFlow()
    // Envoi d'un message (compose/réponse/transfert) : busy dédié.
    private val _mailSendBusy = MutableStateFlow(false)
    val mailSendBusy = _mailSendBusy.asStateFlow()
    // Enregistrement d'un brouillon : busy dédié, distinct de mailBusy.
    private val _mailDraftBusy = MutableStateFlow(false)
    val mailDraftBusy = _mailDraftBusy.asStateFlow()
    // Dossier courant et UID du brouillon rouvert.
    private val _mailFolder = MutableStateFlow("inbox")
    /**
     * Current folder name. It is passed to the message, delete, move and attachment calls so the
     * server looks in the folder shown.
     */
    val mailFolder = _mailFolder.asStateFlow()
    /** UID of the draft currently open in compose (empty = none). */
    private val _mailDraftUid = MutableStateFlow("")
    val mailDraftUid = _mailDraftUid.asStateFlow()

    // Pièces jointes du compose.
    /** Pending compose attachments. */
    private val _mailComposeAttachments = MutableStateFlow<List<PendingMailAttachment>>(emptyList())
    val mailComposeAttachments = _mailComposeAttachments.asStateFlow()

    // ---- Service Mail ----
    private val _mailService = MutableStateFlow<MailServiceOverview?>(null)
    /**
     * Admin overview of the mail service, loaded by loadMailService.
     */
    val mailService = _mailService.asStateFlow()
    /**
     * Admin mailbox search result, optionally filtered by VPN client id and query text.
     */
    private val _adminMailboxes = MutableStateFlow<List<MailboxSummary>>(emptyList())
    val adminMailboxes: StateFlow<List<MailboxSummary>> = _adminMailboxes

    /**
     * Startup order: update cache work and geo assets on IO, a progress collector and the manifest
     * watcher. Then, with a stored key, the first refresh runs and push starts after a delay.
     */
    init {
        // The cache is cleaned before saved() is read, so savedUpdate reflects only files that
        // survive cleanup. A failed geo asset download is swallowed by runCatching.
        viewModelScope.launch(Dispatchers.IO) {
            UpdateManager.cleanupCache(getApplication())
            _savedUpdate.value = UpdateManager.saved(getApplication())
            // حدّث ملفي الجغرافية (GeoIP/GeoSite) في الخلفية.
            runCatching { V2RayController.ensureGeoAssets(getApplication()) }
        }
        // متابعة نسبة تحميل التحديث حيّاً.
        val initial = UpdateState.progress.value
        // The collector runs for the life of viewModelScope on the main dispatcher and never
        // completes on its own.
        viewModelScope.launch {
            collectUpdateProgress(initial)
        }
        // مراقبة تغيّر السيرفر في الخلفية.
        viewModelScope.launch(Dispatchers.IO) {
            val app = getApplication<Application>()
            // Loads the stored manifest, then asks for a fresh one before the loop starts; the
            // loop compares each later refresh against current().
            ManifestManager.loadCached(app)
            ManifestManager.refresh(app, true)
            // Runs until viewModelScope is cancelled. delay is the cancellation point, so clearing
            // the view model ends the watcher.
            while (true) {
                delay(MANIFEST_REFRESH_MS)  // 5 دقائق
                // Taken before the refresh, so the comparison is between the manifest in use and
                // the newly fetched one.
                val before = ManifestManager.current()
                val result = ManifestManager.refresh(app, true)
                // أعد تقييم الـ VPN فقط إذا تغيّر الـ primary فعلاً
                val manifest = result.manifest
                // Both sides must exist: when there was no manifest before, or the refresh
                // returned none, nothing is reconnected even if a primary is now known.
                if (manifest != null && before != null && manifest.primary != before.primary) {
                    if (VpnState.status.value.connected) {
                        // السيرفر تغيّر والـ VPN نشط → أعد التشغيل بالسيرفر الجديد
                        reconnectVpn(app, manifest)
                    }
                }
            }
        }
        // Runs only for a key that is already stored; without one, each sign-in path calls
        // startPush and refresh itself.
        if (_key.value.isNotBlank()) {
            refresh()
            // يُشغَّل الـ push بعد مهلة قصيرة من التحديث.
            viewModelScope.launch { delay(1200); startPush() }
        }
    }

    /**
     * Example: with an empty log, event "send:ok" becomes "[10:15:02] send:ok" followed by the old
     * empty text. That leaves one trailing blank line, which counts toward the 40 lines kept. Each
     * call rebuilds the whole string, and the timestamp uses the device's locale and time zone.
     */
    fun reportMailDiag(event: String) {
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val line = "[$stamp] $event"
        val prev = _mailDiag.value
        _mailDiag.value = "$line\n$prev".lineSequence().take(40).joinToString("\n")
    }

    /**
     * Trims the value, so later DeployerClient calls get the host without surrounding spaces.
     */
    fun setDeployerCenter(value: String) { _deployerCenter.value = value.trim() }

    fun setDeployerStatus(value: JSONObject?) { _deployerStatus.value = value }

    fun setDeployerLog(value: String) { _deployerLog.value = value }

    /**
     * Pass-through with the current center and key; unlike deployerPing, it neither sets the busy
     * flag nor stores the status.
     */
    suspend fun refreshDeployerStatus(): DeployerClient.Result =
        DeployerClient.status(_deployerCenter.value, _key.value)

    /**
     * dryRun and confirm are passed through unchanged, and the result goes back to the caller
     * rather than into any flow.
     */
    suspend fun deployerSwitch(target: String, dryRun: Boolean, confirm: Boolean): DeployerClient.Result =
        DeployerClient.switch(_deployerCenter.value, _key.value, target, dryRun, confirm)

    suspend fun deployerDeploy(ip: String, project: String, dryRun: Boolean, confirm: Boolean): DeployerClient.Result =
        DeployerClient.deploy(_deployerCenter.value, _key.value, ip, project, dryRun, confirm)

    suspend fun deployerCredentials(): DeployerClient.Result =
        DeployerClient.credentials(_deployerCenter.value, _key.value)

    /** Проверяет связь с центром: статус сохраняется, ошибка бросается исключением. */
    suspend fun deployerPing() {
        // The finally block clears the busy flag even when the check fails and ApiException is
        // thrown; on failure the previous status stays in place.
        _deployerBusy.value = true
        try {
            val res = refreshDeployerStatus()
            if (!res.ok) throw ApiException(res.error ?: "Нет связи с центром")
            _deployerStatus.value = res.json
        } finally {
            _deployerBusy.value = false
        }
    }

    /** Выдаёт ключ администратора и учётные данные центра текстом; ошибка бросается исключением. */
    suspend fun deployerBootstrap(): String {
        // Returns the credentials JSON indented by two spaces for display; nothing is stored in
        // any flow.
        _deployerBusy.value = true
        try {
            val res = deployerCredentials()
            if (!res.ok) throw ApiException(res.error ?: "Не удалось выдать ключи")
            return res.json.toString(2)
        } finally {
            _deployerBusy.value = false
        }
    }

    /** Опрашивает задачу раз в секунду (не более 40 раз), пока она в очереди или выполняется. */
    suspend fun pollDeployerJob(jobId: String, onTick: (String) -> Unit) {
        // Example: a job reported as queued, then running, then done gives three onTick calls and
        // two one-second waits. Any other status ends polling after its tick, including the blank
        // status read from a response that lacks one. After 40 ticks the method returns without
        // further notice. Each tick gets the full log text, not only new lines.
        repeat(40) {
            val res = DeployerClient.job(_deployerCenter.value, _key.value, jobId)
            val status = res.json.optString("status", "")
            val logs = res.json.optJSONArray("logs")
            val text = buildString {
                append("Статус: ").append(status.ifBlank { "?" }).append('\n')
                if (logs != null) for (i in 0 until logs.length()) append(logs.optString(i)).append('\n')
            }
            onTick(text)
            if (status != "queued" && status != "running") return
            delay(1000)
        }
    }

    /**
     * Reads the repository on each access, so it reflects the stored setting.
     */
    val pushEnabled: Boolean get() = repository.pushEnabled

    /**
     * The flag is stored before startPush runs, because startPush returns without starting when
     * pushEnabled reads false.
     */
    fun setPushEnabled(value: Boolean) {
        repository.pushEnabled = value
        if (value) startPush() else PushService.stop(getApplication())
    }

    val autoUpdate: Boolean get() = repository.autoUpdate

    fun setAutoUpdate(value: Boolean) { repository.autoUpdate = value }

    /**
     * The key is checked with the server before it is stored. The base URL is saved without a
     * refresh, which would otherwise run with the old key. _isLoading is set here and cleared by
     * loginWithKey.
     */
    fun login(rawKey: String, rawBaseUrl: String? = null) {
        val normalizedKey = rawKey.trim()
        if (normalizedKey.isBlank()) {
            emit("Введите ключ доступа")
            return
        }
        if (rawBaseUrl != null) {
            setBaseUrl(rawBaseUrl, false)
        }
        _isLoading.value = true
        _error.value = null
        viewModelScope.launch {
            loginWithKey(normalizedKey)
        }
    }

    // =========================================================================
    // Авторизация с экрана входа
    // =========================================================================

    fun requestAuthCode(phone: String, rawBaseUrl: String) {
        // Example: "8 (912) 345-67-89" normalizes to "79123456789" and passes. Fewer than ten
        // digits shows a message under the fields instead of in the snackbar.
        val normalized = normalizePhone(phone)
        if (normalized.length < 10) {
            _authMessage.value = "Введите номер телефона"
            return
        }
        // The base URL is saved even if the code request then fails.
        setBaseUrl(rawBaseUrl, false)
        _authBusy.value = true
        _authMessage.value = null
        viewModelScope.launch {
            requestAuthCode(normalized)
        }
    }

    /**
     * Example: "123 456" filters to "123456" and is sent; "12345" or a seven-digit paste is
     * rejected before any request.
     */
    fun verifyAuthCode(code: String) {
        val phone = _authPhone.value
        if (phone.isBlank()) {
            // Номера нет — вернуться к первому шагу.
            _authStage.value = "phone"
            return
        }
        val clean = code.filter(Char::isDigit)
        if (clean.length != 6) {
            _authMessage.value = "Код состоит из 6 цифр"
            return
        }
        _authBusy.value = true
        _authMessage.value = null
        viewModelScope.launch {
            verifyAuthCode(phone, clean)
        }
    }

    /**
     * Leaves the stored phone in place; only the stage and the message are reset.
     */
    fun resetAuth() {
        _authStage.value = "phone"
        _authMessage.value = null
    }

    fun loginWithQr(raw: String) {
        // The token is checked before the busy flags, so an unreadable scan still gets a message
        // while another sign-in runs.
        val token = QrCode.extractToken(raw)
        if (token.isNullOrBlank()) {
            emit("QR-код не распознан — попробуйте ещё раз")
            return
        }
        if (_qrBusy.value || _isLoading.value) return
        // A QR link may carry its own server; switch to it before the request
        // and switch back if the sign-in does not complete.
        val previousBase = _baseUrl.value
        // The server is switched only to a non-blank one that differs from the current one, and
        // without a refresh, so the QR request goes to the link's server.
        QrCode.baseFromLink(raw)?.takeIf(String::isNotBlank)?.let { if (it != _baseUrl.value) setBaseUrl(it, refreshAfter = false) }
        _qrBusy.value = true
        _error.value = null
        viewModelScope.launch {
            // signedIn reads the key after the attempt. loginWithQrToken catches its own failures,
            // so a key that is still blank is what marks a failed sign-in here; a key already set
            // before the scan also counts as signed in.
            var signedIn = false
            try {
                loginWithQrToken(token)
                signedIn = _key.value.isNotBlank()
            } catch (e: Exception) {
                val msg = e.message?.takeIf { it.isNotBlank() } ?: "Не удалось войти по QR"
                emit(msg)
            } finally {
                // Restores the earlier server only when it was changed and no key is set, so a
                // successful QR sign-in keeps the link's server.
                if (!signedIn && _baseUrl.value != previousBase) {
                    setBaseUrl(previousBase, refreshAfter = false)
                }
                // loginWithQrToken also clears this flag in its own finally block.
                _qrBusy.value = false
            }
        }
    }

    /**
     * The flow takes the repository's value back rather than the raw input, so any normalization
     * the repository applies is what later calls use. A refresh follows only when requested and
     * when a key exists.
     */
    fun setBaseUrl(rawBaseUrl: String, refreshAfter: Boolean = true) {
        repository.baseUrl = rawBaseUrl
        _baseUrl.value = repository.baseUrl
        if (refreshAfter && _key.value.isNotBlank()) refresh()
    }

    fun clearKey() {
        // Clears key-bound data in memory; the mail session flows, routing table and base URL are
        // left as they are, and mailLogout handles the mail ones.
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
            // Stop intents go to both VPN services because either one may be running. runCatching
            // absorbs a failed startService, and VpnState is marked disconnected afterwards in any
            // case.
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
    suspend fun fallbackTransport(): FallbackTransport? =
        ApiClient.getFallbackTransport(_key.value, _baseUrl.value)

    /**
     * Fetch the latest subscription state for the stored key. Updates
     * [state] on success; on failure keeps any previously shown state
     * and surfaces the error message instead.
     */
    fun refresh() {
        // The key is captured before launch, both for the request and for the later bound-key
        // check, so a key change during the request does not change which key is judged.
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        _isLoading.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                // A thrown exception goes to the catch branch below; a returned state whose ok is
                // false goes to the else branch.
                val nextState = ApiClient.getState(currentKey, _baseUrl.value)
                _state.value = nextState
                _marketing.value = nextState.marketing
                // Admin mode is persisted first so the next start reads the same value. Each
                // loader then launches its own coroutine and returns at once, so they run
                // alongside the version request.
                if (nextState.ok) {
                    repository.setAdminMode(nextState.admin)
                    _adminMode.value = nextState.admin
                    loadRouting()
                    loadMyServices()
                    loadClientApps()
                    // Falls back to the app info from the state when the version request fails
                    _appInfo.value = runCatching { ApiClient.getAppVersion(_baseUrl.value) }.getOrNull() ?: nextState.app
                    // Passes automatic=true, so a routine refresh shows no found or not-found
                    // message.
                    if (autoUpdate) {
                        checkForUpdate(true)
                    }
                    // Reads the flag just set from this state, so a key that has lost admin rights
                    // stops loading admin data on the same refresh.
                    if (_adminMode.value) loadAdmin()
                } else {
                    // The failing state has already been stored in _state above, so it replaces
                    // the previous one; only a thrown exception leaves the earlier state shown.
                    val message = nextState.error ?: "Ошибка сервера"
                    _error.value = message
                    emit(message)
                }
            } catch (e: Exception) {
                val message = e.message?.takeIf { it.isNotBlank() } ?: "Не удалось получить состояние"
                // Example: a message containing "HTTP 401", or the Russian word for invalid, drops
                // the key. A timeout message only shows the error and keeps everything. In both
                // cases the message goes into _error and is emitted at the end.
                if (message.contains("401") || message.contains("Недействительный")) {
                    // Invalid or revoked key; the check is a broad heuristic on
                    // the error text. The local state is dropped; the running VPN
                    // and push service are stopped only when bound to this key.
                    repository.clearKey()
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
                    // Example: if this refresh ran with key A and VpnState.boundKey is A, push and
                    // both VPN services are stopped. If the tunnel was started with another key,
                    // it keeps running.
                    val stillBound = VpnState.boundKey == currentKey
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
                emit(message)
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** Check for an update; unless [automatic], surface the result as a status message. */
    fun checkForUpdate(automatic: Boolean = false) {
        // Overlap guard; the flag is cleared in finally, so a failed check does not block later
        // ones.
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
                // A failed check clears any earlier finding, so installUpdate then prefers a saved
                // APK or reports that there is none.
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
        // Example: a saved versionCode of 11 installs the saved file when the check found 11, or
        // when no check was made. A saved 10 against a found 11 downloads the newer one.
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
        // Set before the service starts so the UI shows progress at once; from here the progress
        // collector keeps it in step and clears it on error or completion.
        _updating.value = true
        // The download runs in UpdateService.
        val started = UpdateService.start(context, _baseUrl.value, found)
        // start returned false, so no download is running, and the flag is reset here or
        // installUpdate would keep returning early.
        if (!started) {
            _updating.value = false
            emit("Не удалось запустить загрузку обновления")
            return
        }
        emit("Загрузка идёт в фоне — приложение можно свернуть")
    }

    /** Open the system installer for a downloaded update. */
    fun installSavedUpdate() {
        // Prefers the file already known to this view model, falls back to asking UpdateManager,
        // and stores whichever was found.
        val context = getApplication<Application>()
        val file = _savedUpdate.value ?: UpdateManager.saved(context)
        if (file == null) {
            _savedUpdate.value = null
            emit("Скачанный файл не найден — скачайте обновление заново")
            return
        }
        _savedUpdate.value = file
        // A false result from install is reported as a missing permission to install from this
        // source, and the message asks the user to allow it and retry.
        if (UpdateManager.install(context, file)) {
            emit("Открыт установщик обновления")
        } else {
            emit("Разрешите установку из этого источника и повторите")
        }
    }

    /** Delete a downloaded update without installing it. */
    fun deleteSavedUpdate() {
        // Also resets the shared UpdateState, so no progress from the deleted file remains.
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
        // Example: a cached version of 5 with the state reporting 7 fetches the table; 7 against 7
        // does not. With no state yet the known version is 0, so any cached table skips the fetch
        // unless force is set.
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        val cached = ApiClient.parseRouting(repository.routingJson)
        if (cached != null) _routing.value = cached
        val knownVersion = _state.value?.routingVersion ?: 0
        if (!force && cached != null && cached.version >= knownVersion) return
        viewModelScope.launch {
            // Keep whatever table we already had — cache-seeded or server-sent.
            loadRouting(currentKey)
        }
    }

    /**
     * No busy flag is used, so overlapping calls each publish their own result, and the last one
     * to finish wins.
     */
    fun loadClientApps() {
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        viewModelScope.launch {
            loadClientApps(currentKey)
        }
    }

    /**
     * After a successful delete the mail service overview reloads; that reload itself returns
     * early outside admin mode.
     */
    fun deleteMailDomain(id: Int) {
        val currentKey = _key.value
        if (currentKey.isBlank() || id <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                ApiClient.adminMailDomainDelete(currentKey, _baseUrl.value, id)
                emit("Домен удалён")
                loadMailService()
            } catch (error: Exception) {
                emit(error.message.orEmpty().ifBlank { "Не удалось удалить домен" })
            } finally {
                _adminBusy.value = false
            }
        }
    }

    // ─── Admin mode ───────────────────────────────────────────────────

    fun exitAdmin() {
        // The server must confirm the exit before local admin state is dropped; a false reply or
        // an exception leaves admin mode on. The refresh afterwards reads the admin flag from the
        // server again.
        val currentKey = _key.value
        if (currentKey.isBlank() || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                if (ApiClient.exitAdmin(currentKey, _baseUrl.value)) {
                    repository.setAdminMode(false)
                    _adminMode.value = false
                    _adminOverview.value = null
                    _adminMessages.value = emptyMap()
                    _routingPending.value = emptyList()
                    _bypassPackages.value = emptyList()
                    _appSuggestions.value = emptyList()
                    emit("Режим администратора выключен")
                    refresh()
                } else {
                    emit("Не удалось выйти из режима администратора")
                }
            } catch (error: Exception) {
                emit(error.message.orEmpty().ifBlank { "Не удалось выйти из режима администратора" })
            } finally {
                _adminBusy.value = false
            }
        }
    }

    // ─── Admin self-service: выдача прав ──────────────────────────────

    fun grantAdmin(phone: String) {
        // The ten-character check runs on the trimmed input with punctuation included, while the
        // request gets the normalized digits. This action does not use the admin busy flag.
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        val target = phone.trim()
        if (target.length < 10) {
            emit("Введите телефон клиента")
            return
        }
        viewModelScope.launch {
            try {
                // Возвращает ник, которому выданы права — для понятного тоста.
                val who = ApiClient.adminGrant(currentKey, _baseUrl.value, normalizePhone(target))
                emit(if (who.isBlank()) "Права выданы" else "Права выданы: $who")
                loadAdmin()  // обновить обзор
            } catch (error: Exception) {
                emit(error.message.orEmpty().ifBlank { "Не удалось выдать права" })
            }
        }
    }

    /**
     * The overview and routing requests run one after the other in a single coroutine. The six
     * loaders after it each start their own, so their results arrive in any order. A failed
     * overview or routing call keeps the old values.
     */
    fun loadAdmin() {
        if (!_adminMode.value) return
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        viewModelScope.launch {
            runCatching { ApiClient.adminOverview(currentKey, _baseUrl.value) }
                .onSuccess { _adminOverview.value = it }
            runCatching { ApiClient.adminRouting(currentKey, _baseUrl.value) }
                .onSuccess { (pending, _) ->
                    _routingPending.value = pending
                }
        }
        loadAdminBypass()
        loadAdminAppSuggestions()
        loadAdminMarketing()
        loadAdminClients()
        loadAdminPayments()
        loadAdminServers()
    }

    /**
     * «Кандидаты на обход» — приложения, которые сервер предлагает
     * для работы в обход. Ошибки загрузки молча игнорируются.
     */
    fun loadAdminAppSuggestions() {
        if (!_adminMode.value) return
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        viewModelScope.launch {
            runCatching { ApiClient.adminAppSuggestions(currentKey, _baseUrl.value) }
                .onSuccess { _appSuggestions.value = it }
        }
    }

    /**
     * Shows the server's reply text, then reloads client apps and forces a routing reload so both
     * reflect the new mode.
     */
    fun setProMode(enabled: Boolean) {
        val k = _key.value
        if (k.isBlank() || _appsBusy.value) return
        _appsBusy.value = true
        viewModelScope.launch {
            try {
                emit(ApiClient.setProMode(k, _baseUrl.value, enabled))
                loadClientApps()
                loadRouting(force = true)
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось переключить режим")
            } finally {
                _appsBusy.value = false
            }
        }
    }

    /**
     * A blank label is replaced by the package name before sending. When the server marks the
     * change as suggested, the message adds that a suggestion went to the administrator.
     */
    fun toggleClientApp(packageName: String, enabled: Boolean, label: String = "") {
        val currentKey = _key.value
        val pkg = packageName.trim()
        if (currentKey.isBlank() || pkg.isBlank() || _appsBusy.value) return
        _appsBusy.value = true
        viewModelScope.launch {
            try {
                val (message, suggested) = ApiClient.toggleClientApp(currentKey, _baseUrl.value, pkg, enabled, label.ifBlank { pkg })
                val msg = if (suggested) {
                    "$message. Предложение отправлено администратору"
                } else {
                    message
                }
                emit(msg)
                loadClientApps()
                loadRouting(true)
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить приложение")
            } finally {
                _appsBusy.value = false
            }
        }
    }

    /**
     * Follows the same pattern as toggleClientApp, but only the app list reloads afterwards, not
     * routing.
     */
    fun suggestClientApp(packageName: String, label: String, note: String = "") {
        val k = _key.value
        val pkg = packageName.trim()
        if (k.isBlank() || pkg.isBlank() || _appsBusy.value) return
        _appsBusy.value = true
        viewModelScope.launch {
            try {
                emit(ApiClient.suggestApp(k, _baseUrl.value, pkg, label, note))
                loadClientApps()
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось отправить предложение")
            } finally {
                _appsBusy.value = false
            }
        }
    }


    /**
     * Fetches only messages after the newest known id. With an empty chat the id is 0, so the
     * whole history the server returns is requested.
     */
    fun loadSupport() {
        val k = _key.value
        if (k.isBlank()) return
        val lastId = _support.value.lastOrNull()?.id ?: 0L
        viewModelScope.launch {
            loadSupport(k, lastId)
        }
    }

    /**
     * The sent text is not added locally; the following loadSupport brings it back from the server
     * with its id. Blank text, a missing key or a send already in flight return without a message.
     */
    fun sendSupport(text: String) {
        val body = text.trim()
        if (body.isBlank()) return
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        if (_supportBusy.value) return
        _supportBusy.value = true
        viewModelScope.launch {
            try {
                ApiClient.sendSupport(currentKey, _baseUrl.value, body)
                loadSupport()
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось отправить сообщение")
            } finally {
                _supportBusy.value = false
            }
        }
    }

    /**
     * Codes shorter than four characters are rejected before the busy check. This method sets
     * _adminBusy but does not clear it; the launched unlockAdmin(k, clean) call runs the request.
     */
    fun unlockAdmin(code: String) {
        val k = _key.value
        if (k.isBlank()) return
        val clean = code.trim()
        if (clean.length < 4) { emit("Введите код администратора"); return }
        if (_adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            unlockAdmin(k, clean)
        }
    }

    // маркетинг (промо + рефералы)
    fun redeemPromo(code: String) {
        // The shared marketing busy flag keeps promo redemption and referral entry from
        // overlapping; the launched two-argument call runs the request.
        val k = _key.value
        val clean = code.trim()
        if (k.isBlank() || clean.isBlank() || _marketingBusy.value) return
        _marketingBusy.value = true
        viewModelScope.launch {
            redeemPromo(k, clean)
        }
    }

    fun applyReferralCode(code: String) {
        val k = _key.value
        val clean = code.trim()
        if (k.isBlank() || clean.isBlank() || _marketingBusy.value) return
        _marketingBusy.value = true
        viewModelScope.launch {
            applyReferralCode(k, clean)
        }
    }

    // ─── Marketing & Admin API Fetchers ───
    fun claimAdReward(provider: String = "yandex") {
        // rewardId joins "manual-", the current epoch milliseconds and a random number from 1000
        // to 9999, so repeated claims get different ids. A null ANDROID_ID becomes an empty
        // string. refresh then reloads the state.
        val currentKey = _key.value
        if (currentKey.isBlank() || _marketingBusy.value) return
        
        _marketingBusy.value = true
        viewModelScope.launch {
            try {
                val now = System.currentTimeMillis()
                val rewardId = "manual-${now}-${(1000..9999).random()}"
                val deviceId = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
                val msg = ApiClient.claimAdReward(currentKey, _baseUrl.value, provider, rewardId, deviceId)
                emit(msg)
                refresh()
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось начислить награду")
            } finally {
                _marketingBusy.value = false
            }
        }
    }

    /**
     * A failed load keeps the old settings and shows the error only when it has text.
     */
    fun loadAdminMarketing() {
        if (!_adminMode.value) return
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        viewModelScope.launch {
            try {
                _adminMarketing.value = ApiClient.adminMarketing(currentKey, _baseUrl.value)
            } catch (e: Exception) {
                e.message?.takeIf { it.isNotBlank() }?.let { emit(it) }
            }
        }
    }

    /**
     * After saving, refresh runs so that the client-side marketing copied from the state updates
     * too.
     */
    fun saveAdminMarketing(payload: JSONObject) {
        val currentKey = _key.value
        if (currentKey.isBlank() || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                _adminMarketing.value = ApiClient.adminMarketingSave(currentKey, _baseUrl.value, payload)
                emit("Маркетинг сохранён")
                refresh()
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить настройки")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    /**
     * Code, amount, uses and days are not checked here; the launched createPromoAction makes the
     * request.
     */
    fun createPromo(code: String, amount: Double, maxUses: Int, days: Int) {
        val currentKey = _key.value
        if (currentKey.isBlank() || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            createPromoAction(currentKey, code, amount, maxUses, days)
        }
    }

    /**
     * Ids of 0 or less are ignored. The returned object replaces all admin marketing data, not
     * just this promo code.
     */
    fun setPromo(id: Int, enabled: Boolean) {
        val currentKey = _key.value
        if (currentKey.isBlank() || id <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                _adminMarketing.value = ApiClient.adminPromoSet(currentKey, _baseUrl.value, id, enabled)
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось изменить промокод")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    /**
     * Ids of 0 or less are ignored; on success the server's updated marketing data replaces the
     * whole flow.
     */
    fun removePromo(id: Int) {
        val k = _key.value
        if (k.isBlank() || id <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                _adminMarketing.value = ApiClient.adminPromoRemove(k, _baseUrl.value, id)
                emit("Промокод удалён")
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось удалить промокод")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    /** Одобрить или отклонить предложение приложения, затем перезагрузить данные админки и маршрутизации. */
    fun decideAppSuggestion(id: Int, approve: Boolean) {
        val k = _key.value
        if (k.isBlank() || id <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                emit(ApiClient.adminDecideAppSuggestion(k, _baseUrl.value, id, approve))
                loadAdminBypass(); loadAdminAppSuggestions(); loadAdmin(); loadRouting(force = true)
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось обработать предложение")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    fun loadAdminBypass() {
        if (!_adminMode.value) return
        val key = _key.value
        if (key.isBlank()) return
        viewModelScope.launch { loadAdminBypass(key) }
    }

    /**
     * The default empty query is what loadAdmin and the client helpers use after their changes.
     */
    fun loadAdminClients(query: String = "") {
        if (!_adminMode.value) return
        val key = _key.value
        if (key.isBlank()) return
        viewModelScope.launch { loadAdminClients(key, query) }
    }

    /**
     * Only the name is required here; phone, limit, balance and plan go to the server as given,
     * and runAdminCreateClient clears the busy flag.
     */
    fun adminCreateClient(name: String, phone: String, limitGb: Double, balance: Double, planId: Int) {
        val k = _key.value
        if (k.isBlank() || _adminBusy.value) return
        if (name.isBlank()) { emit("Введите имя клиента"); return }
        _adminBusy.value = true
        viewModelScope.launch { runAdminCreateClient(k, name, phone, limitGb, balance, planId) }
    }

    /**
     * The optional arguments carry the data that particular actions need; runAdminClientAction
     * passes them all on and clears the busy flag.
     */
    fun adminClientAction(clientId: Int, action: String, amount: Double? = null, days: Int? = null, phone: String? = null, planId: Int? = null, on: Boolean? = null) {
        val k = _key.value
        if (k.isBlank() || clientId <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch { runAdminClientAction(k, clientId, action, amount, days, phone, planId, on) }
    }

    /**
     * The new ticket replaces any earlier one; a failure keeps the old ticket and shows the error.
     */
    fun adminMakeQr(clientId: Int) {
        val k = _key.value
        if (k.isBlank() || clientId <= 0) return
        _qrBusy.value = true
        viewModelScope.launch {
            try {
                _qrTicket.value = ApiClient.adminQr(k, _baseUrl.value, clientId)
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось создать QR")
            } finally {
                _qrBusy.value = false
            }
        }
    }

    fun clearQrTicket() { _qrTicket.value = null }

    /**
     * A check already running makes this return, so repeated loadAdmin calls do not stack server
     * checks.
     */
    fun loadAdminServers() {
        if (!_adminMode.value) return
        val k = _key.value
        if (k.isBlank()) return
        if (_serversBusy.value) return

        _serversBusy.value = true
        viewModelScope.launch {
            try {
                _adminServers.value = ApiClient.adminServers(k, _baseUrl.value)
            } catch (e: Exception) {
                emit(e.message.orEmpty().ifBlank { "Не удалось проверить серверы" })
            } finally {
                _serversBusy.value = false
            }
        }
    }

    @Throws(ApiException::class)
    suspend fun adminMailSsoUrl(next: String = "/"): String {
        val k = _key.value
        if (k.isBlank()) throw ApiException("Ключ не найден")
        return ApiClient.adminMailSso(k, _baseUrl.value, next)
    }

    fun loadMailService() {
        if (!_adminMode.value) return
        val k = _key.value
        if (k.isBlank()) return

        viewModelScope.launch {
            loadMailService(k)
        }
    }

    fun loadCctvMe() {
        val k = _key.value
        if (k.isBlank()) return

        viewModelScope.launch {
            loadCctvMe(k)
        }
    }

    /**
     * A failure shows a message. There is no re-entry guard, so each call makes its own request.
     */
    fun loadMyServices() {
        val k = _key.value
        if (k.isBlank()) return

        viewModelScope.launch {
            _servicesBusy.value = true
            runCatching { ApiClient.getMyServices(k, _baseUrl.value) }
                .onSuccess { _myServices.value = it }
                .onFailure { emit(it.message ?: "Не удалось загрузить услуги") }
            _servicesBusy.value = false
        }
    }

    /**
     * After success both the client and admin service lists reload; the admin reload returns at
     * once for keys without admin mode.
     */
    fun requestService(code: String, comment: String = "") {
        val k = _key.value
        if (k.isBlank() || _servicesBusy.value) return

        viewModelScope.launch {
            _servicesBusy.value = true
            runCatching { ApiClient.requestService(k, _baseUrl.value, code, comment) }
                .onSuccess {
                    emit(it)
                    loadMyServices()
                    loadAdminServices()
                }
                .onFailure { emit(it.message ?: "Не удалось отправить запрос") }
            _servicesBusy.value = false
        }
    }

    fun loadAdminServices() {
        val k = _key.value
        if (k.isBlank()) return
        if (!_adminMode.value) return

        viewModelScope.launch {
            loadAdminServices(k)
        }
    }

    /**
     * The JSON body is built from every argument, so defaults such as request_id 0 or an empty
     * ext_key are sent as they are; price is added only when given. Afterwards the admin services,
     * the caller's own services and the admin overview reload.
     */
    fun adminServiceAction(
        requestId: Int = 0,
        clientId: Int = 0,
        extKey: String = "",
        serviceCode: String,
        action: String,
        adminNote: String = "",
        months: Int = 1,
        price: Double? = null
    ) {
        val k = _key.value
        if (k.isBlank() || _adminBusy.value) return

        viewModelScope.launch {
            _adminBusy.value = true
            try {
                val body = JSONObject()
                    .put("request_id", requestId)
                    .put("client_id", clientId)
                    .put("ext_key", extKey)
                    .put("service_code", serviceCode)
                    .put("action", action)
                    .put("admin_note", adminNote)
                    .put("months", months)
                if (price != null) body.put("price", price)

                val msg = ApiClient.adminServiceAction(k, _baseUrl.value, body)
                emit(msg)
                loadAdminServices()
                loadMyServices()
                loadAdmin()
            } catch (e: Exception) {
                emit(e.message ?: "Не удалось выполнить действие")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    /**
     * Throws ApiException without a key; otherwise returns the URL the server gives for the
     * requested next path.
     */
    suspend fun cctvSsoUrl(next: String = "/"): String {
        val key = _key.value
        if (key.isBlank()) {
            throw ApiException("Ключ не найден")
        }
        return ApiClient.cctvSso(key, _baseUrl.value, next)
    }

    fun loadCctvAdmin() {
        if (!_adminMode.value) return
        val key = _key.value
        if (key.isBlank()) return
        viewModelScope.launch {
            loadCctvAdmin(key)
        }
    }

    fun saveCctvService(
        id: Int = 0,
        extKey: String,
        clientName: String,
        clientContact: String,
        camerasLimit: Int,
        archiveDays: Int,
        price: Double,
        status: String,
        cctvUsername: String,
        note: String,
    ) {
        val key = _key.value
        if (key.isBlank() || _cctvBusy.value) return
        // A blank ext_key is rejected with a message; the text fields are trimmed before sending.
        if (extKey.trim().isBlank()) {
            emit("Нужен ext_key клиента")
            return
        }
        _cctvBusy.value = true
        viewModelScope.launch {
            try {
                ApiClient.adminCctvServiceUpsert(
                    key,
                    _baseUrl.value,
                    id,
                    extKey.trim(),
                    clientName.trim(),
                    clientContact.trim(),
                    camerasLimit,
                    archiveDays,
                    price,
                    status.trim(),
                    cctvUsername.trim(),
                    note.trim()
                )
                emit("CCTV услуга сохранена")
                loadCctvAdmin()
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить CCTV услугу")
            } finally {
                _cctvBusy.value = false
            }
        }
    }

    /**
     * Ids of 0 or less are ignored; the launched deleteCctvServiceAction makes the request.
     */
    fun deleteCctvService(id: Int) {
        val key = _key.value
        if (key.isBlank() || id <= 0 || _cctvBusy.value) return
        _cctvBusy.value = true
        viewModelScope.launch {
            deleteCctvServiceAction(key, id)
        }
    }

    /**
     * Same as cctvSsoUrl, but defaults to the admin path.
     */
    suspend fun adminCctvSsoUrl(next: String = "/admin"): String {
        val key = _key.value
        if (key.isBlank()) {
            throw ApiException("Ключ не найден")
        }
        return ApiClient.adminCctvSso(key, _baseUrl.value, next)
    }

    /**
     * Only a non-blank domain is required; runAddMailDomain trims the fields, sends them and
     * clears the busy flag.
     */
    fun addMailDomain(
        domain: String,
        clientName: String,
        clientContact: String,
        note: String,
        status: String,
        price: Double,
    ) {
        val key = _key.value
        if (key.isBlank() || _adminBusy.value) return
        if (domain.trim().isBlank()) {
            emit("Введите домен")
            return
        }
        _adminBusy.value = true
        viewModelScope.launch {
            runAddMailDomain(key, domain, clientName, clientContact, note, status, price)
        }
    }

    /**
     * Reads the key without a blank check. A failure shows an error and leaves the current list in
     * place.
     */
    fun loadAdminMailMailboxes(clientId: Int = 0, q: String = "") {
        if (!_adminMode.value) return
        viewModelScope.launch {
            runCatching { ApiClient.adminMailMailboxes(_key.value, _baseUrl.value, clientId, q) }
                .onSuccess { _adminMailboxes.value = it }
                .onFailure { emit(it.message.orEmpty().ifBlank { "Не удалось загрузить ящики" }) }
        }
    }

    /**
     * After binding, the list reloads filtered by the same VPN client id, so the admin sees that
     * client's mailboxes.
     */
    fun bindAdminMailbox(mailboxId: Int, vpnClientId: Int) {
        if (!_adminMode.value) return
        viewModelScope.launch {
            runCatching { ApiClient.adminMailBind(_key.value, _baseUrl.value, mailboxId, vpnClientId) }
                .onSuccess {
                    emit(it)
                    loadAdminMailMailboxes(vpnClientId)
                }
                .onFailure { emit(it.message.orEmpty().ifBlank { "Не удалось сохранить привязку" }) }
        }
    }

    /**
     * A missing key is reported to the user rather than ignored. The busy flag is set here, and
     * the launched mailSsoLogin(key) call makes the request.
     */
    fun mailSsoLogin() {
        val key = _key.value
        if (key.isBlank()) {
            emit("Сначала войдите в приложение")
            return
        }
        if (_mailBusy.value) return
        _mailBusy.value = true
        viewModelScope.launch {
            mailSsoLogin(key)
        }
    }

    // Stores the new mail session; falls back to the webmail login page when no SSO link is returned.
    suspend fun mailWebmailSsoUrl(): String {
        val key = _key.value
        // Throws a plain Exception rather than ApiException when no key is stored; ApiClient
        // errors also propagate to the caller.
        if (key.isBlank()) throw Exception("Сначала войдите в приложение")
        val session = ApiClient.mailSso(key, _baseUrl.value)
        repository.setMailToken(session.token)
        repository.setMailEmail(session.profile.email)
        _mailToken.value = session.token
        _mailProfile.value = session.profile
        return session.webmailSsoUrl.ifBlank { "https://webmail.example/?_task=login" }
    }

    /**
     * serversBusy is shared with loadAdminServers; the launched applyAdminServers(key, ...) call
     * applies the change.
     */
    fun applyAdminServers(primaryHost: String, hosts: List<String>) {
        val key = _key.value
        if (key.isBlank() || _serversBusy.value) return
        _serversBusy.value = true
        viewModelScope.launch {
            applyAdminServers(key, primaryHost, hosts)
        }
    }

    fun loadAdminPayments() {
        if (!_adminMode.value) return
        val key = _key.value
        if (key.isBlank()) return
        viewModelScope.launch {
            loadAdminPayments(key)
        }
    }

    /**
     * Ids of 0 or less and calls made while another admin action runs return silently; the
     * launched call makes the decision.
     */
    fun adminDecidePayment(id: Int, approve: Boolean) {
        val key = _key.value
        if (key.isBlank() || id <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            adminDecidePayment(key, id, approve)
        }
    }

    // Рассылка от администратора.
    fun adminBroadcast(title: String, body: String) {
        // The title may be blank; only the body is required. The server's reply text is shown.
        val key = _key.value
        if (key.isBlank() || _adminBusy.value) return
        if (body.isBlank()) {
            emit("Введите текст рассылки")
            return
        }
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                emit(ApiClient.adminBroadcast(key, _baseUrl.value, title, body))
            } catch (error: Exception) {
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось отправить рассылку")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    /** Открывает чат администратора с клиентом и подгружает сообщения
     *  новее последнего известного. */
    fun openAdminThread(clientId: Int) {
        // Example: a thread whose cached list ends with id 57 fetches only messages after 57,
        // while a thread never opened starts from 0. The thread id is set before the request, so
        // the panel switches at once.
        val key = _key.value
        if (key.isBlank() || clientId <= 0) return
        _adminThreadId.value = clientId
        val known = _adminMessages.value[clientId]
        val lastKnownId = known?.lastOrNull()?.id ?: 0L
        viewModelScope.launch { openAdminThread(key, clientId, lastKnownId) }
    }

    fun loadAdminSupport() {
        if (!_adminMode.value) return
        val key = _key.value
        if (key.isBlank()) return
        // При открытом чате подгружаем только сообщения новее последнего известного.
        val focused = _adminThreadId.value
        // With no thread open, 0 is passed both as the thread and as the starting id.
        val sinceId = if (focused > 0) {
            _adminMessages.value[focused]?.lastOrNull()?.id ?: 0L
        } else 0L
        viewModelScope.launch { loadAdminSupport(focused, key, sinceId) }
    }

    /**
     * Negative ids are ignored; 0 is accepted and clears the focus, like consumeAdminFocus.
     */
    fun focusAdminThread(clientId: Int) {
        if (clientId < 0) return
        _adminFocusThread.value = clientId
    }

    fun consumeAdminFocus() {
        _adminFocusThread.value = 0
    }

    /**
     * Открывает чат поддержки по ссылке из уведомления: администратору — диалог с клиентом
     * clientId, клиенту — его собственный чат. null — ссылки нет.
     */
    fun showSupportPage(clientId: Int?) {
        val id = clientId ?: return
        // An admin given a positive id has that client's thread focused and opened. Everyone else,
        // including an admin given 0, gets their own chat through a counter bump and a support
        // reload.
        if (_adminMode.value && id > 0) {
            focusAdminThread(id)
            openAdminThread(id)
        } else {
            _supportPageRequests.value++
            loadSupport()
        }
    }

    private val _supportPageRequests = MutableStateFlow(0)
    /** Bumped each time showSupportPage asks the cabinet to bring its chat up; the cabinet sets it back once shown. */
    val supportPageRequests = _supportPageRequests.asStateFlow()
    fun supportPageShown() { _supportPageRequests.value = 0 }

    /**
     * Blank text or a missing key returns silently; the launched replyAdmin(key, clientId,
     * trimmed) call sends the reply.
     */
    fun replyAdmin(clientId: Int, text: String) {
        val trimmed = text.trim()
        val key = _key.value
        if (trimmed.isBlank() || key.isBlank()) return
        if (_adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch { replyAdmin(key, clientId, trimmed) }
    }

    /**
     * No busy guard is used. After the decision, the admin overview and a forced routing reload
     * both run, so the new rule shows on both sides.
     */
    fun decideRouting(id: Int, mode: String) {
        val key = _key.value
        if (key.isBlank() || id <= 0) return
        viewModelScope.launch {
            try {
                val message = ApiClient.adminDecide(key, _baseUrl.value, id, mode)
                emit(message)
                loadAdmin()
                loadRouting(force = true)
            } catch (error: Exception) {
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить правило")
            }
        }
    }

    /**
     * Unlike toggleClientApp, the label is sent unchanged even when blank. Afterwards the bypass
     * list and a forced routing reload pick up the change.
     */
    fun setBypassPackage(packageName: String, enabled: Boolean, label: String = "") {
        val key = _key.value
        val id = packageName.trim()
        if (key.isBlank() || id.isBlank()) return
        if (_adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                emit(ApiClient.adminBypassSet(key, _baseUrl.value, id, enabled, label))
                loadAdminBypass()
                loadRouting(force = true)
            } catch (error: Exception) {
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить приложение")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    /** Admin: drop a package from the server bypass list. */
    fun removeBypassPackage(packageName: String) {
        val key = _key.value
        val name = packageName.trim()
        if (key.isBlank() || name.isBlank() || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                val msg = ApiClient.adminBypassRemove(key, _baseUrl.value, name)
                emit(msg)
                loadAdminBypass()
                loadRouting(true)
            } catch (e: Exception) {
                emit(e.message?.takeIf { m -> m.isNotBlank() } ?: "Не удалось удалить приложение")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    internal fun startPush() {
        // Starts nothing without a key or with push turned off, so every sign-in path can call it
        // without checking first.
        if (_key.value.isBlank() || !pushEnabled) return
        PushService.start(getApplication<Application>(), _key.value, _baseUrl.value)
    }

    fun requestTopUp(amountText: String) {
        // Example: "150,5" becomes 150.5 and is sent. "0", "-3" or "1 500" with an inner space are
        // rejected with a message.
        val amount = amountText.trim().replace(',', '.').toDoubleOrNull()
        if (amount == null || amount <= 0.0) {
            emit("Введите корректную сумму")
            return
        }
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        runRequest {
            ApiClient.postRequest(currentKey, _baseUrl.value, "topup", amount)
        }
    }

    fun requestRenew(planId: Int) {
        if (planId <= 0) {
            emit("Выберите тариф")
            return
        }
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        // Only renewal passes refreshAfter=true, so the state reloads after it; a top-up just
        // shows the server's message.
        runRequest(true) {
            ApiClient.postRequest(currentKey, _baseUrl.value, "renew", planId = planId)
        }
    }

    /** Runs [block] unless another request is in flight, shows its message and optionally refreshes. */
    private fun runRequest(refreshAfter: Boolean = false, block: suspend () -> String) {
        // _busy is shared by top-up and renewal, so either one blocks the other until it finishes;
        // the flag is cleared in finally.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                emit(block())
                if (refreshAfter) refresh()
            } catch (e: Exception) {
                emit(e.message?.takeIf { m -> m.isNotBlank() } ?: "Не удалось отправить запрос")
            } finally {
                _busy.value = false
            }
        }
    }

    /** Keeps only digits; an 11-digit number starting with 8 gets a leading 7 instead. */
    private fun normalizePhone(raw: String): String {
        var digits = raw.filter { c -> c.isDigit() }
        // Example: "+7 912 345-67-89" gives "79123456789" unchanged, while "8 912 345 67 89" gives
        // "89123456789", which becomes "79123456789".
        if (digits.length == 11 && digits.startsWith("8")) {
            digits = "7" + digits.drop(1)
        }
        return digits
    }

    /**
     * Needs no key; a failure leaves the previous plans in place without a message.
     */
    fun loadMailPlans() {
        viewModelScope.launch {
            runCatching { ApiClient.mailPlansVpn(_baseUrl.value) }
                .onSuccess { plans -> _mailPlans.value = plans }
        }
    }

    /**
     * Two paths. With no mail token, a session is created by SSO and stored, without loading
     * mailboxes. With a token, the profile is fetched and the mailboxes reload. Both paths share
     * the mail busy flag.
     */
    fun refreshMail() {
        val token = _mailToken.value
        if (_mailBusy.value) return
        if (token.isBlank()) {
            val k = _key.value
            if (k.isBlank()) return
            _mailBusy.value = true
            viewModelScope.launch {
                try {
                    val session = ApiClient.mailSso(k, _baseUrl.value)
                    repository.setMailToken(session.token)
                    repository.setMailEmail(session.profile.email)
                    _mailToken.value = session.token
                    _mailProfile.value = session.profile
                } catch (e: Exception) {
                    emit(e.message ?: "Не удалось создать сессию почты")
                } finally {
                    _mailBusy.value = false
                }
            }
            return
        }
        _mailBusy.value = true
        viewModelScope.launch {
            try {
                // Sends the persisted access key, while the mailbox and message calls read _key;
                // the sign-in paths keep the two equal.
                val profile = ApiClient.mailMeVpn(repository.accessKey, token, _baseUrl.value)
                _mailProfile.value = profile
                repository.setMailEmail(profile.email)
                loadMailboxes()
            } catch (e: Exception) {
                val msg = e.message.orEmpty()
                // An error that looks like an expired or invalid session triggers a new SSO login
                val looksExpired = msg.contains("401") || msg.contains("403") ||
                    msg.lowercase().contains("токен") || msg.lowercase().contains("сесси") ||
                    msg.lowercase().contains("устар") || msg.lowercase().contains("недейств") ||
                    msg.lowercase().contains("session") || msg.lowercase().contains("expir") ||
                    msg.lowercase().contains("invalid") || msg.lowercase().contains("unauthor") ||
                    msg.lowercase().contains("отключ")
                // Example: "HTTP 403", or a message mentioning an expired session, counts as
                // expired and starts a new SSO. A plain timeout message is shown and nothing else
                // happens.
                if (!looksExpired) {
                    emit(msg.ifBlank { "Не удалось обновить почту" })
                    return@launch
                }
                // The retry uses the current access key; if it fails, a fixed instruction message
                // is shown instead of the error.
                runCatching {
                    val s = ApiClient.mailSso(_key.value, _baseUrl.value)
                    repository.setMailToken(s.token)
                    repository.setMailEmail(s.profile.email)
                    _mailToken.value = s.token
                    _mailProfile.value = s.profile
                    loadMailboxes()
                }.onFailure {
                    emit("Не удалось обновить данные почты. Откройте вкладку «Письма» и войдите адресом ящика и веб-паролем.")
                }
            } finally {
                _mailBusy.value = false
            }
        }
    }

    /**
     * Example: selection 5 with mailboxes 3 and 5 keeps 5, while selection 9 switches to 3, the
     * first. An empty list sets 0 and loads no inbox. Otherwise the first page of the chosen
     * mailbox loads after the list.
     */
    fun loadMailboxes() {
        val token = _mailToken.value
        if (token.isBlank()) return
        viewModelScope.launch {
            runCatching {
                ApiClient.mailMailboxes(_key.value, token, _baseUrl.value)
            }.onSuccess { boxes ->
                _mailboxes.value = boxes
                val sel = _selectedMailboxId.value
                val chosen = boxes.firstOrNull { it.id == sel }?.id
                    ?: boxes.firstOrNull()?.id
                    ?: 0
                if (chosen != sel) _selectedMailboxId.value = chosen
                if (chosen > 0) loadMailInbox(mailboxId = chosen, offset = 0)
            }
        }
    }

    /**
     * Closes the open message first. An id of 0 or less is stored, but loadMailInbox then returns
     * without a request.
     */
    fun selectMailbox(mailboxId: Int) {
        _selectedMailboxId.value = mailboxId
        _mailMessage.value = null
        loadMailInbox(mailboxId = mailboxId, offset = 0)
    }

    /**
     * The defaults are read at call time from the current mailbox, folder and search. A call made
     * while another inbox load runs returns without loading, and a failure keeps the old page.
     */
    fun loadMailInbox(mailboxId: Int = _selectedMailboxId.value, folder: String = _mailFolder.value, offset: Int = 0, q: String = _mailSearch.value) {
        val token = _mailToken.value
        if (token.isBlank() || mailboxId <= 0 || _mailInboxBusy.value) return
        _mailInboxBusy.value = true
        viewModelScope.launch {
            try {
                val page = ApiClient.mailInbox(_key.value, token, mailboxId, _baseUrl.value, limit = 40, folder = folder, offset = offset, q = q)
                _mailInbox.value = page.messages
                _mailInboxTotal.value = page.total
                _mailInboxOffset.value = page.offset
            } catch (e: Exception) {
                emit(e.message?.ifBlank { null } ?: "Не удалось загрузить письма")
            } finally {
                _mailInboxBusy.value = false
            }
        }
    }

    /**
     * Resets the offset, so a new search starts on the first page.
     */
    fun searchMail(query: String) {
        _mailSearch.value = query
        _mailInboxOffset.value = 0
        loadMailInbox(offset = 0, q = query)
    }

    /**
     * Changing folder closes the open message and clears the search, then loads the first page of
     * the new folder.
     */
    fun selectMailFolder(folder: String, mailboxId: Int = _selectedMailboxId.value) {
        _mailFolder.value = folder
        _mailMessage.value = null
        _mailInboxOffset.value = 0
        _mailSearch.value = ""
        loadMailInbox(mailboxId, folder, 0, "")
    }

    /**
     * The folder is read when the request is built, so the message is looked up in the folder
     * shown at that moment.
     */
    fun openMailMessage(uid: String, mailboxId: Int = _selectedMailboxId.value) {
        val token = _mailToken.value
        if (token.isBlank() || mailboxId <= 0 || uid.isBlank()) return

        viewModelScope.launch {
            runCatching {
                ApiClient.mailMessage(
                    key = _key.value,
                    token = token,
                    mailboxId = mailboxId,
                    uid = uid,
                    baseUrl = _baseUrl.value,
                    folder = _mailFolder.value
                )
            }.onSuccess {
                _mailMessage.value = it
            }.onFailure {
                emit(it.message?.takeIf(String::isNotBlank) ?: "Не удалось открыть письмо")
            }
        }
    }

    fun closeMailMessage() {
        _mailMessage.value = null
    }

    /**
     * After a delete, the same page reloads with the current offset and search; the reader closes
     * only if it was showing this message.
     */
    fun deleteMailMessage(uid: String, mailboxId: Int = _selectedMailboxId.value) {
        val token = _mailToken.value
        if (token.isBlank() || mailboxId <= 0 || uid.isBlank()) return

        viewModelScope.launch {
            runCatching {
                ApiClient.mailDelete(
                    key = _key.value,
                    token = token,
                    mailboxId = mailboxId,
                    uid = uid,
                    folder = _mailFolder.value,
                    baseUrl = _baseUrl.value
                )
            }.onSuccess {
                emit(it)
                if (_mailMessage.value?.uid == uid) {
                    closeMailMessage()
                }
                loadMailInbox(mailboxId, _mailFolder.value, _mailInboxOffset.value, _mailSearch.value)
            }.onFailure {
                emit(it.message?.takeIf(String::isNotBlank) ?: "Не удалось удалить письмо")
            }
        }
    }

    /**
     * Follows the same flow as deleteMailMessage, with the target folder sent as well.
     */
    fun moveMailMessage(uid: String, target: String, mailboxId: Int = _selectedMailboxId.value) {
        val token = _mailToken.value
        if (token.isBlank() || mailboxId <= 0 || uid.isBlank()) return

        viewModelScope.launch {
            runCatching {
                ApiClient.mailMove(
                    key = _key.value,
                    token = token,
                    mailboxId = mailboxId,
                    uid = uid,
                    folder = _mailFolder.value,
                    target = target,
                    baseUrl = _baseUrl.value
                )
            }.onSuccess {
                emit(it)
                if (_mailMessage.value?.uid == uid) {
                    closeMailMessage()
                }
                loadMailInbox(mailboxId, _mailFolder.value, _mailInboxOffset.value, _mailSearch.value)
            }.onFailure {
                emit(it.message?.takeIf(String::isNotBlank) ?: "Не удалось переместить письмо")
            }
        }
    }

    /**
     * The current draft uid is sent with the text, and the uid flow is not updated from the reply.
     * The drafts list reloads only when that folder is shown.
     */
    fun saveMailDraft(to: String, subject: String, body: String, mailboxId: Int = _selectedMailboxId.value) {
        val token = _mailToken.value
        if (token.isBlank() || mailboxId <= 0) {
            emit("Сначала подключите почту")
            return
        }
        if (_mailDraftBusy.value) return
        _mailDraftBusy.value = true
        viewModelScope.launch {
            try {
                val msg = ApiClient.mailSaveDraft(
                    key = _key.value,
                    token = token,
                    mailboxId = mailboxId,
                    to = to.trim(),
                    subject = subject.trim(),
                    body = body,
                    draftUid = _mailDraftUid.value,
                    baseUrl = _baseUrl.value
                )
                emit(msg)
                if (_mailFolder.value == "drafts") {
                    loadMailInbox(mailboxId, "drafts", 0, "")
                }
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить черновик")
            } finally {
                _mailDraftBusy.value = false
            }
        }
    }

    fun addMailComposeAttachment(name: String, type: String, bytes: ByteArray) {
        // Example: with 12 MB already attached, an 8 MB file brings the total to exactly 20 MB and
        // is accepted, while a 9 MB file is refused. A single file over 15 MB is refused before
        // the total is checked. A missing name or type gets a generic default.
        val maxBytes = 15 * 1024 * 1024
        if (bytes.size > maxBytes) {
            emit("Файл слишком большой (макс 15 МБ)")
            return
        }
        val cur = _mailComposeAttachments.value
        val total = cur.sumOf { it.bytes.size } + bytes.size
        if (total > 20 * 1024 * 1024) {
            emit("Слишком большой общий размер вложений (макс 20 МБ)")
            return
        }
        _mailComposeAttachments.value = cur + PendingMailAttachment(
            name = name.ifBlank { "attachment" },
            type = type.ifBlank { "application/octet-stream" },
            bytes = bytes
        )
    }

    fun removeMailComposeAttachment(index: Int) {
        // An index out of range leaves the list unchanged.
        _mailComposeAttachments.value = _mailComposeAttachments.value.filterIndexed { i, _ -> i != index }
    }

    fun clearMailComposeAttachments() {
        _mailComposeAttachments.value = emptyList()
    }

    fun sendMail(to: String, subject: String, body: String, mailboxId: Int = _selectedMailboxId.value, onSuccess: () -> Unit = {}) {
        val token = _mailToken.value
        if (token.isBlank() || mailboxId <= 0) {
            emit("Сначала подключите почту")
            return
        }
        if (to.isBlank()) {
            emit("Укажите получателя")
            return
        }
        if (_mailSendBusy.value) return
        _mailSendBusy.value = true
        viewModelScope.launch {
            try {
                // Base64 without line breaks makes the data about a third larger, so 20 MB of
                // attachments becomes roughly 27 MB of text in the request.
                val attachments = _mailComposeAttachments.value.map { a ->
                    ApiClient.MailSendAttachmentPayload(
                        name = a.name,
                        type = a.type,
                        dataB64 = Base64.encodeToString(a.bytes, Base64.NO_WRAP)
                    )
                }
                // The start, success and error of each send are logged, so the diagnostics report
                // shows recent sends.
                reportMailDiag("send:start to=${to.trim()} mb=$mailboxId atts=${attachments.size}")
                val resp = ApiClient.mailSend(
                    key = _key.value,
                    token = token,
                    mailboxId = mailboxId,
                    to = to.trim(),
                    subject = subject.trim(),
                    body = body,
                    baseUrl = _baseUrl.value,
                    draftUid = _mailDraftUid.value,
                    draftFolder = _mailFolder.value,
                    attachments = attachments
                )
                reportMailDiag("send:ok msg=$resp")
                emit(resp)
                // The draft uid and attachments are cleared and onSuccess is called only after a
                // successful send; on failure the compose state stays for a retry. The list then
                // reloads from the first page of the current folder.
                _mailDraftUid.value = ""
                _mailComposeAttachments.value = emptyList()
                onSuccess()
                loadMailInbox(mailboxId, _mailFolder.value, 0, _mailSearch.value)
            } catch (e: Exception) {
                val err = e.message?.takeIf { it.isNotBlank() } ?: "Не удалось отправить письмо"
                reportMailDiag("send:error $err")
                emit(err)
            } finally {
                _mailSendBusy.value = false
            }
        }
    }

    /**
     * A blank attachment id falls back to the attachment's name. The file is decoded into the
     * cache and handed to a viewer app.
     */
    fun openMailAttachment(uid: String, attachment: MailAttachment, mailboxId: Int) {
        val token = _mailToken.value
        if (token.isBlank() || mailboxId <= 0 || uid.isBlank()) return
        viewModelScope.launch {
            runCatching {
                ApiClient.mailAttachment(
                    key = _key.value,
                    token = token,
                    mailboxId = mailboxId,
                    uid = uid,
                    attachmentId = attachment.id.ifBlank { attachment.name },
                    folder = _mailFolder.value,
                    baseUrl = _baseUrl.value,
                )
            }.onSuccess { ready ->
                val ctx = getApplication<Application>()
                val bytes = android.util.Base64.decode(ready.dataB64, android.util.Base64.DEFAULT)
                val dir = java.io.File(ctx.cacheDir, "mail_attachments").apply { mkdirs() }
                // Example: "my report (v2).pdf" is saved as "my_report__v2_.pdf", since any
                // character other than ASCII letters, digits, dot, underscore and hyphen becomes
                // an underscore. A later file with the same name overwrites it.
                val safeName = ready.name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "attachment" }
                val file = java.io.File(dir, safeName)
                file.writeBytes(bytes)
                // The authority must match a FileProvider declared in the manifest as the package
                // name plus ".fileprovider", or getUriForFile throws IllegalArgumentException.
                val uri = androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, ready.type.ifBlank { "application/octet-stream" })
                    // NEW_TASK is needed because the activity starts from the application context,
                    // and the read grant lets the viewer open the content URI.
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runCatching { ctx.startActivity(intent) }.onFailure {
                    emit("Не удалось открыть файл: ${it.message}")
                }
            }.onFailure { error ->
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось скачать вложение")
            }
        }
    }

    fun setMailDraftUid(uid: String) {
        _mailDraftUid.value = uid
    }

    /**
     * Example: " Ivan@ " becomes "ivan". Only a trailing "@" is removed, so a full address is sent
     * as typed, in lowercase.
     */
    fun mailProvision(address: String, planId: Int = 0) {
        val local = address.trim().lowercase().removeSuffix("@")
        if (local.isBlank()) {
            emit("Введите желаемый адрес")
            return
        }
        if (_mailBusy.value) return
        _mailBusy.value = true
        viewModelScope.launch {
            try {
                val session = ApiClient.mailProvision(
                    key = repository.accessKey,
                    address = local,
                    baseUrl = _baseUrl.value,
                    planId = planId,
                )
                repository.setMailToken(session.token)
                repository.setMailEmail(session.profile.email)
                _mailToken.value = session.token
                _mailProfile.value = session.profile
                emit("Почта подключена: ${session.profile.email}")
            } catch (error: Exception) {
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось подключить почту")
            } finally {
                _mailBusy.value = false
            }
        }
    }

    /**
     * Registration goes to the mail base URL rather than the app's base URL, and needs no access
     * key.
     */
    fun mailRegister(username: String, password: String, planId: Int = 0) {
        val user = username.trim()
        if (user.isBlank() || password.isBlank()) {
            emit("Введите логин и пароль")
            return
        }
        if (_mailBusy.value) return
        _mailBusy.value = true
        viewModelScope.launch {
            registerMailbox(user, password, planId)
        }
    }

    /**
     * Clears the stored session and the loaded mail data; the current folder, search text and
     * compose attachments stay.
     */
    fun mailLogout() {
        repository.clearMail()
        _mailToken.value = ""
        _mailProfile.value = null
        _mailboxes.value = emptyList()
        _mailInbox.value = emptyList()
        _mailMessage.value = null
        _selectedMailboxId.value = 0
        emit("Вы вышли из почты")
    }

    /**
     * Stored through the repository first, then read back so the flow matches what was saved.
     */
    fun setMailBaseUrl(raw: String) {
        repository.setMailBaseUrl(raw)
        _mailBaseUrl.value = repository.mailBaseUrl
    }

    /**
     * Задаёт веб-пароль подключённого почтового аккаунта и отмечает
     * в профиле, что веб-почта включена.
     */
    fun mailSetWebPassword(password: String) {
        val token = _mailToken.value
        if (token.isBlank()) {
            emit("Сначала подключите почту")
            return
        }
        // Passwords shorter than eight characters are rejected before the busy check.
        if (password.length < 8) {
            emit("Пароль не короче 8 символов")
            return
        }
        if (_mailBusy.value) return
        _mailBusy.value = true
        viewModelScope.launch {
            try {
                val msg = ApiClient.mailSetWebPassword(
                    key = repository.accessKey,
                    token = token,
                    password = password,
                    baseUrl = _baseUrl.value,
                )
                val current = _mailProfile.value
                // The profile is marked only when one is loaded; a null profile stays null.
                _mailProfile.value = current?.copy(webPasswordSet = true)
                emit(msg)
            } catch (error: Exception) {
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось задать веб-пароль")
            } finally {
                _mailBusy.value = false
            }
        }
    }

    /**
     * Собирает диагностический отчёт.
     */
    suspend fun collectDiagnostics(): String = withContext(Dispatchers.IO) {
        // Runs on IO and takes at least 21 seconds, because the IP check takes four samples seven
        // seconds apart. Each network step has its own timeout.
        val app = getApplication<Application>()
        val sb = StringBuilder()
        // Null values print as "null", so missing data shows up in the report rather than being
        // skipped.
        fun line(k: String, v: Any?) { sb.append(k).append(": ").append(v?.toString() ?: "null").append('\n') }
        sb.append("=== ProxyManager Diagnostics ===\n")
        line("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date()))
        line("app", "1.6.42 (62) ${app.packageName}")
        line("device", "${Build.MANUFACTURER} ${Build.MODEL} (sdk ${Build.VERSION.SDK_INT}, ${Build.VERSION.RELEASE})")
        line("abis", Build.SUPPORTED_ABIS.joinToString())
        line("base_url", _baseUrl.value)
        line("active_base", ApiClient.activeBaseUrl() ?: "(none)")
        // The key is masked; only its length is shown in full.
        line("key", if (_key.value.isBlank()) "none" else "${mask(_key.value)} (len=${_key.value.length})")
        line("device_id", mask(repository.deviceId))

        val vpn = VpnState.status.value
        val coreRunning = runCatching { V2RayController.isRunning() }.getOrNull()
        // A plain TCP connect to the local SOCKS port with an 800 ms timeout; it is true only when
        // something is listening there.
        val socksOk = runCatching {
            Socket().use { s -> s.connect(InetSocketAddress("127.0.0.1", 10808), 800); true }
        }.getOrDefault(false)
        sb.append("\n--- VPN ---\n")
        line("connected", vpn.connected)
        line("connecting", vpn.connecting)
        line("message", vpn.message)
        line("server", vpn.serverName.ifBlank { "(none)" })
        line("last_error", VpnState.lastError.value.ifBlank { "none" })
        // VpnService.prepare returns null when the app already holds VPN consent.
        line("vpn_permission", if (VpnService.prepare(app) == null) "granted" else "not_granted")
        val versionX = runCatching { V2RayController.checkVersionX() }.getOrElse { "error: ${it.message}" }
        line("core_version", versionX)
        line("core_running", coreRunning)
        line("local_socks_10808_open", socksOk)
        val geoIp = File(app.filesDir, "geoip.dat")
        val geoSite = File(app.filesDir, "geosite.dat")
        // A missing file reports exists as false and a size of 0, because File.length returns 0
        // for it.
        line("geoip_dat", "${geoIp.exists()} size=${geoIp.length()}")
        line("geosite_dat", "${geoSite.exists()} size=${geoSite.length()}")

        val st = _state.value
        sb.append("\n--- Account/State ---\n")
        line("state_ok", st?.ok)
        line("state_error", st?.error ?: "none")
        val c = st?.client
        if (c != null) {
            line("client_name", c.name)
            line("client_enabled", c.enabled)
            line("client_allowed", c.allowed)
            line("client_plan", c.plan)
            line("client_paid", c.paidStr)
            line("client_used_gb", c.usedGb)
            line("client_limit_gb", c.limitGb)
            line("client_percent", c.percent)
            line("client_ext_key", mask(c.extKey))
        } else line("client", "none")
        line("admin", st?.admin)
        line("support_unread", st?.supportUnread)
        line("routing_version_srv", st?.routingVersion)
        line("routing_enabled_srv", st?.routingEnabled)

        val sub = st?.subscription
        sb.append("\n--- Subscription/VLESS ---\n")
        line("sub_url_present", !sub?.url.isNullOrBlank())
        val vlessRaw = sub?.vless ?: ""
        line("vless_present", vlessRaw.isNotBlank())
        if (vlessRaw.isNotBlank()) {
            val parsed = runCatching { VlessParser.first(vlessRaw) }
            val pr = parsed.getOrNull()
            if (pr != null) {
                line("vless_host", pr.host)
                line("vless_port", pr.port)
                line("vless_uuid", maskUuid(pr.uuid))
                // A missing type parameter is reported as tcp.
                line("type", pr.param("type") ?: "tcp")
                line("security", pr.param("security"))
                line("sni", pr.param("sni"))
                line("fp", pr.param("fp"))
                line("pbk", pr.param("pbk"))
                line("sid", pr.param("sid"))
                line("spx", pr.param("spx"))
                line("encryption", pr.param("encryption"))
                line("flow", pr.param("flow") ?: "(none)")
                line("alpn", pr.param("alpn"))
                line("vless_name", pr.name)
            }
            parsed.exceptionOrNull()?.let { e -> line("vless_parse_error", e.message) }
            sb.append("vless_raw: ").append(vlessRaw.trim()).append('\n')
        }

        val r = _routing.value
        sb.append("\n--- Routing (cached) ---\n")
        if (r != null) {
            line("enabled", r.enabled)
            line("version", r.version)
            line("direct_count", r.direct.size)
            line("proxy_count", r.proxy.size)
            line("geo_count", r.geo.size)
            line("bypass_pkgs", r.bypassPackages.size)
        } else line("routing", "none")

        sb.append("\n--- Network checks (IPv4 only) ---\n")
        // The lookup gets five seconds. Null means a timeout; otherwise the Result holds the IPv4
        // addresses or the lookup error. The host looked up is LOCAL_HOST without its port when
        // that is set.
        val v4Addrs = withTimeoutOrNull(5_000) {
            runCatching {
                InetAddress.getAllByName(Bootstrap.LOCAL_HOST?.substringBefore(':') ?: "gateway.example")
                    .filterIsInstance<Inet4Address>()
                    .mapNotNull { it.hostAddress }
            }
        }
        val v4List = v4Addrs?.getOrNull().orEmpty()
        // A lookup that succeeds with an empty list has no exception, so it is reported the same
        // way as a timeout.
        val dnsA = if (v4List.isNotEmpty()) v4List.joinToString()
            else v4Addrs?.exceptionOrNull()?.message ?: "none/timeout"
        line("dns_gateway.example_A", dnsA)
        // The first resolved address is treated as the expected tunnel exit; without one, a fixed
        // fallback is used.
        val expectedIp = v4List.firstOrNull() ?: "203.0.113.10"
        line("expected_vpn_egress_ip", expectedIp)
        line("note", "IPv6 временно отключён в приложении и диагностике (используется только IPv4).")

        // --- Проверка смены IP напрямую и через VPN (такт ~24 сек) ---
        // Резолвер, отдающий только IPv4-адреса
        val ipv4OnlyDns = object : Dns {
            // Hosts with only IPv6 records resolve to an empty list, so the call fails and is
            // reported as an error string.
            // With the velrafen.host setting every name resolves to that host.
            override fun lookup(hostname: String): List<InetAddress> =
                (Bootstrap.LOCAL_HOST?.let { listOf(InetAddress.getByName(it.substringBefore(':'))) } ?: Dns.SYSTEM.lookup(hostname)).filterIsInstance<Inet4Address>()
        }
        // Both clients share the IPv4-only resolver and the same timeouts; the only difference is
        // the SOCKS proxy on the local tunnel port.
        val directClient = OkHttpClient.Builder()
            .dns(ipv4OnlyDns)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
        val tunnelClient = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808)))
            .dns(ipv4OnlyDns)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
        val ipUrl = "https://api4.ipify.org?format=text"

        sb.append("\n--- IP check: менялся ли IP (~24 сек, IPv4 only) ---\n")
        line("vpn_connected_now", VpnState.status.value.connected)
        line("info", "direct = напрямую без VPN (трафик приложения в обход туннеля); via_vpn = через локальный VPN-туннель 127.0.0.1:10808")
        // Example: four ticks seven seconds apart label the samples t+0s, t+7s, t+14s and t+21s,
        // with no wait after the last.
        val ticks = 4
        val intervalMs = 7_000L
        val directIps = mutableListOf<String>()
        val tunnelIps = mutableListOf<String>()
        repeat(ticks) { idx ->
            val sec = (intervalMs / 1000) * idx
            val direct = fetchIp(directClient, ipUrl)
            // The tunnel is tried only while VpnState reports connected at that tick; otherwise
            // the sample is "vpn_off".
            val tunnelIp = if (VpnState.status.value.connected) fetchIp(tunnelClient, ipUrl) else "vpn_off"
            directIps += direct
            tunnelIps += tunnelIp
            line("t+${sec}s direct", direct)
            line("t+${sec}s via_vpn", tunnelIp)
            if (idx < ticks - 1) delay(intervalMs)
        }
        val lastDirect = directIps.lastOrNull() ?: ""
        val lastTunnel = tunnelIps.lastOrNull() ?: ""
        // Matches four dot-separated groups of one to three digits, so the http_, error: and empty
        // markers from fetchIp never count as addresses.
        val ipLike = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
        val directIsIp = ipLike.matches(lastDirect)
        val tunnelIsIp = ipLike.matches(lastTunnel)
        // Branches are checked in order, and all samples being vpn_off wins over everything else.
        // Example: different direct and tunnel addresses A and B give the yes answer, and equal
        // ones give no. A tunnel address without a usable direct one reports only the tunnel.
        val changed = when {
            tunnelIps.all { it == "vpn_off" } -> "VPN был выключен во время проверки (включите VPN и соберите отчёт заново, чтобы увидеть смену IP)"
            tunnelIsIp && directIsIp && lastTunnel != lastDirect -> "ДА: IP через VPN меняется ($lastDirect -> $lastTunnel)"
            tunnelIsIp && directIsIp && lastTunnel == lastDirect -> "НЕТ: IP не меняется (через VPN тот же, что напрямую: $lastTunnel)"
            tunnelIsIp -> "Через VPN виден IP $lastTunnel (direct недоступен для сравнения)"
            else -> {
                if (tunnelIps.any { it.startsWith("error:") || it.startsWith("http_") || it == "empty" })
                    "Через VPN внешний IP не получен ($lastTunnel) — туннель/доступ в интернет через VPN не работает"
                else "Не удалось определить"
            }
        }
        line("ip_changed_result", changed)
        // Compared only when the last tunnel sample is an address; otherwise n/a.
        line("tunnel_matches_expected_server", if (tunnelIsIp) (lastTunnel == expectedIp).toString() else "n/a")

        // Each API probe gets twelve seconds. A null from the timeout prints "timeout"; otherwise
        // the Result prints its value or its error.
        withTimeoutOrNull(12_000) { fetchMyIp() }?.let { res ->
            res.onSuccess { (ip, host) -> line("api_myip_server_seen", "ip=$ip host=$host (запрос приложения в обход VPN; не показатель egress туннеля — см. блок IP check выше)") }
                .onFailure { e -> line("api_myip_server_seen", "error: ${e.message}") }
        } ?: line("api_myip_server_seen", "timeout")

        withTimeoutOrNull(12_000) { fetchAppVersion() }?.let { res ->
            res.onSuccess { v ->
                if (v != null) line("api_app_version", "v=${v.version} code=${v.versionCode} available=${v.available}")
                else line("api_app_version", "null")
            }
                .onFailure { e -> line("api_app_version", "error: ${e.message}") }
        } ?: line("api_app_version", "timeout")

        // The state probe needs a key, so it is skipped when nobody is signed in.
        if (_key.value.isNotBlank()) {
            withTimeoutOrNull(12_000) { fetchState() }?.let { res ->
                res.onSuccess { s -> line("api_state", "ok=${s.ok} err=${s.error ?: "none"} allowed=${s.client?.allowed} enabled=${s.client?.enabled}") }
                    .onFailure { e -> line("api_state", "error: ${e.message}") }
            } ?: line("api_state", "timeout")
        }

        sb.append("\n--- Mail/WebView diagnostics ---\n")
        line("mail_base_url", _mailBaseUrl.value)
        line("mail_token_present", _mailToken.value.isNotBlank())
        line("mail_profile_email", _mailProfile.value?.email ?: "none")
        line("mail_web_password_set", _mailProfile.value?.webPasswordSet)

        val webViewPkg = runCatching {
            val pm = app.packageManager
            // getCurrentWebViewPackage exists from API 26, so older devices report unknown.
            val webViewInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage() else null
            if (webViewInfo != null) {
                line("webview_provider", "${webViewInfo.packageName} ${webViewInfo.versionName} (${webViewInfo.versionCode})")
            } else {
                line("webview_provider", "unknown(<26)")
            }
            val pkgs = listOf("com.google.android.webview", "com.android.webview", "com.android.chrome")
            // A package that is not installed makes getPackageInfo throw, and it is skipped.
            pkgs.forEach { pkg ->
                val info = runCatching { pm.getPackageInfo(pkg, 0) }.getOrNull() ?: return@forEach
                val versionName = info.versionName ?: "?"
                // longVersionCode exists from API 28; older devices use the int versionCode.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
                val enabled = runCatching { pm.getApplicationInfo(pkg, 0).enabled }.getOrDefault(false)
                line("pkg_$pkg", "v=$versionName code=$versionCode enabled=$enabled")
            }
        }
        webViewPkg.onFailure { e -> line("webview_provider_error", e.message) }

        // Reports only whether cookies exist, never their values, and then appends up to 20 of the
        // newest mail events.
        val webmailCookies = runCatching {
            val cm = CookieManager.getInstance()
            line("cookies_accept", cm.acceptCookie())
            val cookie = cm.getCookie("https://courier.example")
            line("webmail_has_cookies", !cookie.isNullOrBlank())
            val last = _mailDiag.value.trim()
            if (last.isNotBlank()) {
                sb.append("mail_recent_events:\n")
                last.lineSequence().take(20).forEach { ev ->
                    sb.append("  ").append(ev).append('\n')
                }
            }
        }
        webmailCookies.onFailure { e -> line("cookies_error", e.message) }

        sb.append("\n--- Web checks (direct, IPv4 only) ---\n")
        // Falls back to a fixed host when no mail base URL is stored.
        val mailBase = _mailBaseUrl.value.ifBlank { "https://courier.example" }
        val checks = listOf(
            "app_api" to "https://gateway.example/api/app_version",
            "mail_base" to mailBase,
            "mail_login_api" to "https://courier.example/api/v1/login",
            "webmail_root" to "https://postbox.example/",
            "webmail_login" to "https://postbox.example/?_task=login",
            "webmail_inbox" to "https://postbox.example/?_task=mail&_mbox=INBOX",
            "core_cctv" to "https://cameras.example/login",
        )
        // Each check gets fifteen seconds and runs on the direct client, one after another.
        checks.forEach { (label, url) ->
            val res = withTimeoutOrNull(15_000) {
                fetchWeb(directClient, url)
            } ?: "timeout"
            line(label, res)
        }

        // access.log is the path reconnectVpn passes to XrayConfigBuilder; both files are read as
        // plain text from app storage.
        val accessLog = File(app.filesDir, "access.log")
        val errorLog = File(app.filesDir, "error.log")
        sb.append("\n--- access.log (").append(fileInfo(accessLog)).append(") ---\n")
        sb.append(tail(accessLog)).append('\n')
        sb.append("\n--- error.log (").append(fileInfo(errorLog)).append(") ---\n")
        sb.append(tail(errorLog)).append('\n')

        sb.toString()
    }

    /**
     * Example: "abcdefghij" becomes "abc…ghij". Six characters or fewer become "***", and a blank
     * value becomes "none".
     */
    private fun mask(s: String): String = if (s.isBlank()) "none" else if (s.length <= 6) "***" else "${s.take(3)}…${s.takeLast(4)}"
    /**
     * Example: a 36-character UUID keeps its first 8 and last 4 characters; ten characters or
     * fewer fall back to mask.
     */
    private fun maskUuid(s: String): String = if (s.length <= 10) mask(s) else "${s.take(8)}…${s.takeLast(4)}"

    /**
     * Returns the first line of the body, "http_" plus the status code, "empty", or "error:" plus
     * the exception class name. execute blocks the calling thread; collectDiagnostics runs it on
     * IO.
     */
    private fun fetchIp(client: OkHttpClient, url: String): String {
        return runCatching {
            val req = Request.Builder().url(url).get().header("Cache-Control", "no-cache").build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()?.trim().orEmpty()
                val ip = body.lineSequence().firstOrNull()?.trim().orEmpty()
                when {
                    !resp.isSuccessful -> "http_${resp.code}"
                    ip.isBlank() -> "empty"
                    else -> ip
                }
            }
        }.getOrElse { "error:${it::class.java.simpleName}" }
    }

    /**
     * The time is formatted with a fixed US locale and includes the offset, so reports read the
     * same on every device.
     */
    private fun fileInfo(file: File): String {
        if (!file.exists()) return "(missing)"
        val mtime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date(file.lastModified()))
        return "size=${file.length()} modified=$mtime"
    }

    /**
     * Example: a 100-line file with the default limit shows "...(40 lines omitted)" and then its
     * last 60 lines. The whole file is read into memory first.
     */
    private fun tail(file: File, maxLines: Int = 60): String {
        if (!file.exists()) return "(missing)"
        return runCatching {
            val lines = file.readLines()
            val tail = lines.takeLast(maxLines)
            val prefix = if (lines.size > maxLines) "...(${lines.size - maxLines} lines omitted)\n" else ""
            (prefix + tail.joinToString("\n")).ifBlank { "(empty)" }
        }.getOrElse { "error: ${it.message}" }
    }

    /**
     * tryEmit does not suspend, so this can be called from non-suspending code on any thread; the
     * buffer rules are described on _snackbar.
     */
    fun emit(message: String) { _snackbar.tryEmit(message) }

    /**
     * As a data class holding a ByteArray, its equality compares the arrays by reference, so two
     * attachments with equal bytes are not equal; removal works by index instead.
     */
    data class PendingMailAttachment(val name: String, val type: String, val bytes: ByteArray)

    private suspend fun reconnectVpn(context: Application, manifest: ManifestManager.SignedManifest) {
        /**
         * When the primary's project is shroud, the fallback transport is fetched. If that fails
         * or returns nothing, the VLESS path below is used instead.
         */
        val fb: FallbackTransport? =
            if (manifest.primary.project.equals("shroud", ignoreCase = true)) {
                runCatching { fallbackTransport() }.getOrNull()
            } else null

        var configJson: String? = null
        if (fb == null) {
            // emit returns Unit, so returning its result shows the message and ends the switch
            // without touching the running VPN.
            val sub = _state.value?.subscription
                ?: return emit("Переключение сервера отложено: нет VLESS-состояния")
            val vless = sub.vless
                ?: return emit("Переключение сервера отложено: нет VLESS-состояния")
            // Geo rules are only usable once both geo databases are fully present.
            val geoReady = File(context.filesDir, "geoip.dat").length() > 1_000_000 &&
                File(context.filesDir, "geosite.dat").length() > 1_000_000
            // When either geo file is 1,000,000 bytes or smaller, the routing is kept but its
            // bypass packages are emptied for the generated config.
            val routingConfig = _routing.value?.let {
                if (geoReady) it else it.copy(bypassPackages = emptyList())
            }
            // The primary's IP is used when set; otherwise its domain is used.
            val resolvedAddress = manifest.primary.ip.takeIf { it.isNotBlank() } ?: manifest.primary.domain
            configJson = runCatching {
                val profile = VlessParser.first(vless)
                XrayConfigBuilder.build(profile, routingConfig, File(context.filesDir, "access.log").absolutePath, resolvedAddress)
            }.getOrElse { return emit("Переключение сервера не выполнено: ${it.message.orEmpty()}") }
        }

        /**
         * Both services are stopped because either one may be running; failures are absorbed so
         * the new start still happens.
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

        /**
         * Marks the VPN as connecting before the start, so the switch shows as in progress.
         */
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
            val currentRouting = _routing.value
            // The VLESS path passes the built config, bypass packages, key and base URL to
            // ProxyVpnService. The bypass list here comes from the current routing, not the
            // geo-filtered copy used for the config.
            Intent(context, ProxyVpnService::class.java)
                .setAction("com.velrafen.client.action.START_VPN")
                .putExtra("config_json", configJson)
                .putExtra("server_name", "Сервис")
                .putStringArrayListExtra("bypass_packages", ArrayList(currentRouting?.bypassPackages.orEmpty()))
                .putExtra("access_key", _key.value)
                .putExtra("base_url", _baseUrl.value)
        }
        try {
            // A start failure is recorded in VpnState instead of being thrown.
            ContextCompat.startForegroundService(context, intent)
        } catch (error: Throwable) {
            VpnState.setError("Не удалось переключиться: ${error.message.orEmpty()}")
        }
        emit("Сервер переключён без переустановки приложения")
    }

    /**
     * The key is stored only after the server returns ok; a refusal or an exception leaves any
     * earlier key untouched. On success the fetched state is shown at once, and refresh loads the
     * rest.
     */
    private suspend fun loginWithKey(normalizedKey: String) {
        try {
            try {
                val loaded = ApiClient.getState(normalizedKey, _baseUrl.value)

                if (!loaded.ok) {
                    _error.value = loaded.error ?: "Ключ не найден"
                    return
                }

                repository.accessKey = normalizedKey
                _key.value = repository.accessKey
                _state.value = loaded
                startPush()
                refresh()
            } catch (error: Exception) {
                _error.value = error.message.orEmpty().ifBlank { "Не удалось проверить ключ" }
            }
        } finally {
            _isLoading.value = false
        }
    }

    private suspend fun loginWithQrToken(token: String) {
        try {
            try {
                // The device id goes with the token, and the returned session key is stored like
                // any other key.
                val sessionKey = ApiClient.qrLogin(
                    token = token,
                    deviceId = repository.deviceId,
                    baseUrl = _baseUrl.value
                )

                repository.accessKey = sessionKey
                _key.value = repository.accessKey
                startPush()
                refresh()
                emit("Вход по QR выполнен")
            } catch (error: Exception) {
                val message = error.message?.ifBlank { "QR-код не подошёл" } ?: "QR-код не подошёл"
                _error.value = message
                emit(message)
            }
        } finally {
            _qrBusy.value = false
        }
    }

    // Начальные значения — уже показанные результаты, чтобы при подписке не повторять их снова.
    private suspend fun collectUpdateProgress(initial: UpdateState.Progress) {
        // Example: if the shared progress already holds error E when the view model starts, E is
        // not shown again. A new running state clears both remembered values, so the next error or
        // finish is reported once.
        var lastError = initial.error
        var lastFinished = initial.finished
        UpdateState.progress.collect { p ->
            if (p.running) {
                _updating.value = true
                lastError = null; lastFinished = false
            }
            // An error is emitted only when it differs from the last one shown, and it clears the
            // updating flag.
            p.error?.let { if (it != lastError) { lastError = it; _updating.value = false; emit(it) } }
            // When the download finishes, the saved update is read from disk again.
            if (p.finished && !lastFinished) {
                lastFinished = true
                _updating.value = false
                _savedUpdate.value = UpdateManager.saved(getApplication())
                emit("Обновление скачано в «Загрузки»")
            }
        }
    }

    private suspend fun loadRouting(currentKey: String) {
        // A null routing keeps the current table and cache, and failures are ignored.
        runCatching { ApiClient.getRouting(currentKey, _baseUrl.value) }
            .onSuccess { r ->
                _routing.value = r ?: return@onSuccess
                repository.setRoutingJson(r.raw)
            }
    }

    private suspend fun loadClientApps(currentKey: String) {
        // A failure to load settings ends here, leaving the previous settings and apps in place.
        val s = runCatching { ApiClient.getAppSettings(currentKey, _baseUrl.value) }.getOrNull() ?: return
        _clientAppSettings.value = s
        if (!s.proMode) {
            _installedApps.value = emptyList()
            return
        }
        // Package names from the server catalog are passed to the scan.
        val known = s.catalog.map { it.packageName }.toSet()
        val apps = withContext(Dispatchers.IO) {
            InstalledApps.scan(getApplication(), known)
        }
        _installedApps.value = apps
    }

    private suspend fun loadSupport(currentKey: String, after: Long) {
        // Example: with ids 1 to 200 held and 201 and 202 arriving, ids 3 to 202 remain.
        // distinctBy keeps the first copy, so a message already held wins over a refetched one.
        runCatching { ApiClient.getSupport(currentKey, _baseUrl.value, after = after) }.onSuccess { messages ->
            if (messages.isNotEmpty()) _support.value = (_support.value + messages).distinctBy { it.id }.sortedBy { it.id }.takeLast(200)
        }
    }

    private suspend fun loadMailService(currentKey: String) {
        runCatching { ApiClient.adminMailOverview(currentKey, _baseUrl.value) }
            .onSuccess { _mailService.value = it }
            .onFailure { e ->
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось загрузить почтовую админку")
            }
    }

    private suspend fun loadCctvMe(currentKey: String) {
        // A failure stores a CctvMe that carries the error text instead of leaving the old value.
        runCatching { ApiClient.cctvMe(currentKey, _baseUrl.value) }
            .onSuccess { _cctvMe.value = it }
            .onFailure { e ->
                _cctvMe.value = CctvMe(false, error = e.message ?: "Ошибка")
            }
    }

    private suspend fun loadCctvAdmin(currentKey: String) {
        runCatching { ApiClient.adminCctvOverview(currentKey, _baseUrl.value) }
            .onSuccess { _cctvAdmin.value = it }
            .onFailure { e ->
                emit(e.message?.takeIf(String::isNotBlank) ?: "Не удалось загрузить CCTV")
            }
    }

    private suspend fun runAdminCreateClient(currentKey: String, name: String, phone: String, limitGb: Double, balance: Double, planId: Int) {
        try {
            val (msg, created) = ApiClient.adminClientCreate(currentKey, _baseUrl.value, name, phone, limitGb, balance, planId)
            // Мгновенно покажем сохранённого клиента в списке, не дожидаясь полной перезагрузки
            if (created != null) _adminClients.value = listOf(created) + _adminClients.value.filter { it.id != created.id }
            emit(msg)
            // Перезагрузить список с сервера и показать QR сохранённого клиента
            loadAdminClients()
            // The created client goes to the front of the list and any older entry with its id is
            // removed; a QR ticket is requested only for a positive id.
            if (created != null && created.id > 0) adminMakeQr(created.id)
        } catch (e: Exception) {
            emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось создать клиента")
        } finally {
            _adminBusy.value = false
        }
    }

    private suspend fun runAdminClientAction(currentKey: String, clientId: Int, action: String, amount: Double?, days: Int?, phone: String?, planId: Int?, on: Boolean?) {
        try {
            val (msg, updated) = ApiClient.adminClientAction(currentKey, _baseUrl.value, clientId, action, amount, days, phone, planId, on)
            // Мгновенно подставить актуального клиента из ответа — без ожидания полной перезагрузки;
            // при удалении — сразу убираем клиента из списка
            if (updated != null) _adminClients.value = _adminClients.value.map { if (it.id == updated.id) updated else it }
            // Deletion is matched by the clientId argument, and any shown QR ticket is cleared,
            // whichever client it was for.
            if (action == "delete") {
                _adminClients.value = _adminClients.value.filter { it.id != clientId }
                _qrTicket.value = null
            }
            emit(msg)
            // затем перезагрузка списка с сервера
            loadAdminClients()
        } catch (e: Exception) {
            emit(e.message?.takeIf { it.isNotBlank() } ?: "Действие не выполнено")
        } finally {
            _adminBusy.value = false
        }
    }

    private suspend fun runAddMailDomain(currentKey: String, domain: String, clientName: String, clientContact: String, note: String, status: String, price: Double) {
        try {
            ApiClient.adminMailDomainAdd(currentKey, _baseUrl.value, domain.trim(), clientName.trim(), clientContact.trim(), note.trim(), status, price)
            // The success message shows the domain as typed, while the request used the trimmed
            // value.
            emit("Домен добавлен: $domain")
            // Перезагружаем данные почтового сервиса для UI
            loadMailService()
        } catch (e: Exception) {
            emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось добавить домен")
        } finally {
            _adminBusy.value = false
        }
    }

    private suspend fun registerMailbox(username: String, password: String, planId: Int) {
        try {
            try {
                // Uses the mail base URL and no access key.
                val loaded = ApiClient.mailRegister(username, password, _mailBaseUrl.value, planId)
                repository.setMailToken(loaded.token)
                repository.setMailEmail(loaded.profile.email)
                _mailToken.value = loaded.token
                _mailProfile.value = loaded.profile
                emit("Почтовый ящик создан: ${loaded.profile.email}")
            } catch (error: Exception) {
                emit(error.message.orEmpty().ifBlank { "Не удалось зарегистрировать ящик" })
            }
        } finally {
            _mailBusy.value = false
        }
    }

    private suspend fun requestAuthCode(normalized: String) {
        try {
            // The phone is stored only after the request succeeds, and the server's reply becomes
            // the message under the fields.
            val code = ApiClient.requestAuthCode(normalized, _baseUrl.value)
            repository.setPhone(normalized)
            _authPhone.value = normalized
            _authStage.value = "code"
            _authMessage.value = code
        } catch (e: Exception) {
            _authMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "Не удалось отправить код"
        } finally {
            _authBusy.value = false
        }
    }

    private suspend fun verifyAuthCode(phone: String, clean: String) {
        try {
            // The device id is sent with the phone and code. On success the stage returns to
            // "phone", so a later sign-out starts at the first step.
            val newKey = ApiClient.verifyAuthCode(phone, clean, repository.deviceId, _baseUrl.value)
            repository.accessKey = newKey
            _key.value = repository.accessKey
            _authMessage.value = null
            _authStage.value = "phone"
            startPush()
            refresh()
        } catch (e: Exception) {
            _authMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "Неверный код"
        } finally {
            _authBusy.value = false
        }
    }
}
