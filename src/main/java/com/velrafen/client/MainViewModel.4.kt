package com.velrafen.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.velrafen.client.update.UpdateManager
import com.velrafen.client.update.UpdateState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

/**
 * Each piece of state is a private MutableStateFlow paired with a read-only StateFlow view of it,
 * so only this class writes the values. Collectors receive the latest value as soon as they
 * subscribe. List flows start empty rather than null, so readers of those never handle a missing
 * value.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SettingsRepository(application)
    private val _key = MutableStateFlow("")
    private val key: StateFlow<String> = _key

    private val _baseUrl = MutableStateFlow("")
    private val baseUrl: StateFlow<String> = _baseUrl

    private val _state = MutableStateFlow(AppState())
    private val state: StateFlow<AppState> = _state

    private val _appInfo = MutableStateFlow<AppInfo?>(null)
    private val appInfo: StateFlow<AppInfo?> = _appInfo

    private val _isLoading = MutableStateFlow(false)
    private val isLoading: StateFlow<Boolean> = _isLoading

    private val _busy = MutableStateFlow(false)
    private val busy: StateFlow<Boolean> = _busy

    /**
     * Diagnostic of the most recent mail-service failure.
     */
    private val _mailDiag = MutableStateFlow("")
    private val mailDiag: StateFlow<String> = _mailDiag

    private val _error = MutableStateFlow<String?>(null)
    private val error: StateFlow<String?> = _error

    /**
     * No replay is set, so a message emitted while nothing is collecting is lost rather than shown
     * later. With a collector attached, up to four messages wait in the buffer. Past that, emit
     * suspends and tryEmit returns false, because the default overflow policy is to suspend.
     */
    private val _snackbar = MutableSharedFlow<String>(extraBufferCapacity = 4)
    private val snackbar: SharedFlow<String> = _snackbar.asSharedFlow()

    // ---- Support auth state ----
    private val _authStage = MutableStateFlow("phone")
    private val authStage: StateFlow<String> = _authStage

    private val _authPhone = MutableStateFlow("")
    private val authPhone: StateFlow<String> = _authPhone

    private val _authBusy = MutableStateFlow(false)
    private val authBusy: StateFlow<Boolean> = _authBusy

    private val _authMessage = MutableStateFlow<String?>(null)
    private val authMessage: StateFlow<String?> = _authMessage

    // ---- App update state ----
    private val _updateAvailable = MutableStateFlow<AppInfo?>(null)
    private val updateAvailable: StateFlow<AppInfo?> = _updateAvailable

    private val _updateChecking = MutableStateFlow(false)
    private val updateChecking: StateFlow<Boolean> = _updateChecking

    private val _updating = MutableStateFlow(false)
    private val updating: StateFlow<Boolean> = _updating

    /**
     * Starts from a SavedUpdate built with 0 and null rather than from a nullable flow, so readers
     * always get a value.
     */
    private val _savedUpdate = MutableStateFlow(UpdateManager.SavedUpdate(0, null))
    private val savedUpdate: StateFlow<UpdateManager.SavedUpdate> = _savedUpdate

    // ---- Client-facing info ----
    private val _routing = MutableStateFlow<RoutingInfo?>(null)
    private val routing: StateFlow<RoutingInfo?> = _routing

    private val _support = MutableStateFlow<List<SupportMessage>>(emptyList())
    private val support: StateFlow<List<SupportMessage>> = _support

    private val _supportBusy = MutableStateFlow(false)
    private val supportBusy: StateFlow<Boolean> = _supportBusy

    // ---- Admin ----
    private val _adminMode = MutableStateFlow(false)
    private val adminMode: StateFlow<Boolean> = _adminMode

    private val _cctvMe = MutableStateFlow<CctvMe?>(null)
    private val cctvMe: StateFlow<CctvMe?> = _cctvMe

    private val _cctvAdmin = MutableStateFlow<CctvAdminOverview?>(null)
    private val cctvAdmin: StateFlow<CctvAdminOverview?> = _cctvAdmin

    private val _cctvBusy = MutableStateFlow(false)
    private val cctvBusy: StateFlow<Boolean> = _cctvBusy

    private val _myServices = MutableStateFlow<MyServicesPayload?>(null)
    private val myServices: StateFlow<MyServicesPayload?> = _myServices

    private val _servicesBusy = MutableStateFlow(false)
    private val servicesBusy: StateFlow<Boolean> = _servicesBusy

    private val _adminServices = MutableStateFlow<AdminServicesOverview?>(null)
    private val adminServices: StateFlow<AdminServicesOverview?> = _adminServices

    private val _adminBusy = MutableStateFlow(false)
    private val adminBusy: StateFlow<Boolean> = _adminBusy

    private val _adminOverview = MutableStateFlow<AdminOverview?>(null)
    private val adminOverview: StateFlow<AdminOverview?> = _adminOverview

    /**
     * StateFlow emits only when the new value is unequal to the old one. Updates must therefore
     * assign a new map, because mutating the lists held inside would never reach collectors.
     */
    private val _adminMessages = MutableStateFlow<Map<Int, List<SupportMessage>>>(emptyMap())
    private val adminMessages: StateFlow<Map<Int, List<SupportMessage>>> = _adminMessages

    private val _routingPending = MutableStateFlow<List<RoutingRequest>>(emptyList())
    private val routingPending: StateFlow<List<RoutingRequest>> = _routingPending

    private val _bypassPackages = MutableStateFlow<List<BypassPackage>>(emptyList())
    private val bypassPackages: StateFlow<List<BypassPackage>> = _bypassPackages

    // ---- Client app controls ----
    private val _clientAppSettings = MutableStateFlow<ClientAppSettings?>(null)
    private val clientAppSettings: StateFlow<ClientAppSettings?> = _clientAppSettings
    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    private val installedApps: StateFlow<List<InstalledApp>> = _installedApps
    private val _appsBusy = MutableStateFlow(false)
    private val appsBusy: StateFlow<Boolean> = _appsBusy
    private val _appSuggestions = MutableStateFlow<List<AppSuggestion>>(emptyList())
    private val appSuggestions: StateFlow<List<AppSuggestion>> = _appSuggestions

    // ---- Marketing client ----
    private val _marketing = MutableStateFlow<MarketingInfo?>(null)
    private val marketing: StateFlow<MarketingInfo?> = _marketing
    private val _marketingBusy = MutableStateFlow(false)
    private val marketingBusy: StateFlow<Boolean> = _marketingBusy
    // ---- Marketing admin ----
    private val _adminMarketing = MutableStateFlow<MarketingAdmin?>(null)
    private val adminMarketing: StateFlow<MarketingAdmin?> = _adminMarketing

    // Fil de discussion actuellement ouvert dans la vue admin.
    private val _adminThreadId = MutableStateFlow<Int?>(null)
    private val adminThreadId: StateFlow<Int?> = _adminThreadId
    // Discussion à cibler depuis le tableau de bord.
    private val _adminFocusThread = MutableStateFlow<Int?>(null)
    private val adminFocusThread: StateFlow<Int?> = _adminFocusThread

    private val _adminClients = MutableStateFlow<List<AdminClient>>(emptyList())
    private val adminClients: StateFlow<List<AdminClient>> = _adminClients

    // ---- Admin : Catalogue ----
    private val _adminStats = MutableStateFlow(AdminStats())
    /**
     * The catalogue, payment and QR ticket flows are public while the others are private. They are
     * the only state here that code outside this class can observe.
     */
    val adminStats: StateFlow<AdminStats> = _adminStats

    private val _adminPlans = MutableStateFlow<List<Plan>>(emptyList())
    val adminPlans: StateFlow<List<Plan>> = _adminPlans

    private val _adminPayments = MutableStateFlow<List<PendingPayment>>(emptyList())
    val adminPayments: StateFlow<List<PendingPayment>> = _adminPayments

    // Ticket QR de paiement.
    private val _qrTicket = MutableStateFlow(QrTicket())
    val qrTicket: StateFlow<QrTicket> = _qrTicket
    private val _qrBusy = MutableStateFlow(false)
    private val qrBusy: StateFlow<Boolean> = _qrBusy

    // Infos serveurs (admin) + état du déployeur.
    private val _adminServers = MutableStateFlow<ServersInfo?>(null)
    private val adminServers: StateFlow<ServersInfo?> = _adminServers
    private val _serversBusy = MutableStateFlow(false)
    private val serversBusy: StateFlow<Boolean> = _serversBusy
    /**
     * The deployer center is "ams" until another one is chosen.
     */
    private val _deployerCenter = MutableStateFlow("ams")
    private val deployerCenter: StateFlow<String> = _deployerCenter
    private val _deployerBusy = MutableStateFlow(false)
    private val deployerBusy: StateFlow<Boolean> = _deployerBusy
    /**
     * JSONObject does not override equals, so every new instance is emitted even when its content
     * is identical. Changing the current instance in place emits nothing, so assign a fresh object
     * for each update.
     */
    private val _deployerStatus = MutableStateFlow<JSONObject?>(null)
    private val deployerStatus: StateFlow<JSONObject?> = _deployerStatus
    private val _deployerLog = MutableStateFlow("")
    private val deployerLog: StateFlow<String> = _deployerLog

    // ---- Webmail ----
    private val _mailBaseUrl = MutableStateFlow(MailApi.DEFAULT_BASE)
    private val mailBaseUrl: StateFlow<String> = _mailBaseUrl
    private val _mailToken = MutableStateFlow<String?>(null)
    private val mailToken: StateFlow<String?> = _mailToken
    private val _mailProfile = MutableStateFlow<MailProfile?>(null)
    private val mailProfile: StateFlow<MailProfile?> = _mailProfile
    private val _mailBusy = MutableStateFlow(false)
    private val mailBusy: StateFlow<Boolean> = _mailBusy
    // Loader dédié aux listes du client mail (dossiers, messages, recherche), distinct de mailBusy.
    private val _mailInboxBusy = MutableStateFlow(false)
    private val mailInboxBusy: StateFlow<Boolean> = _mailInboxBusy
    // Envoi d'un message (compose/réponse/transfert) : busy dédié.
    private val _mailSendBusy = MutableStateFlow(false)
    private val mailSendBusy: StateFlow<Boolean> = _mailSendBusy
    // Enregistrement d'un brouillon : busy dédié, distinct de mailBusy.
    private val _mailDraftBusy = MutableStateFlow(false)
    private val mailDraftBusy: StateFlow<Boolean> = _mailDraftBusy
    private val _mailPlans = MutableStateFlow<List<MailPlan>>(emptyList())
    private val mailPlans: StateFlow<List<MailPlan>> = _mailPlans

    // ---- Client Mail ----
    private val _mailboxes = MutableStateFlow<List<MailboxSummary>>(emptyList())
    private val mailboxes: StateFlow<List<MailboxSummary>> = _mailboxes
    private val _selectedMailboxId = MutableStateFlow(0)
    private val selectedMailboxId: StateFlow<Int> = _selectedMailboxId
    private val _mailInbox = MutableStateFlow<List<MailMessageSummary>>(emptyList())
    private val mailInbox: StateFlow<List<MailMessageSummary>> = _mailInbox
    private val _mailInboxTotal = MutableStateFlow(0)
    private val mailInboxTotal: StateFlow<Int> = _mailInboxTotal
    /**
     * Offset and total both start at 0, before any page of the inbox has been loaded.
     */
    private val _mailInboxOffset = MutableStateFlow(0)
    private val mailInboxOffset: StateFlow<Int> = _mailInboxOffset
    private val _mailSearch = MutableStateFlow("")
    private val mailSearch: StateFlow<String> = _mailSearch
    private val _mailMessage = MutableStateFlow<MailMessageDetail?>(null)
    private val mailMessage: StateFlow<MailMessageDetail?> = _mailMessage
    // Dossier courant et UID du brouillon rouvert.
    private val _mailFolder = MutableStateFlow("INBOX")
    private val mailFolder: StateFlow<String> = _mailFolder
    private val _mailDraftUid = MutableStateFlow<String?>(null)
    private val mailDraftUid: StateFlow<String?> = _mailDraftUid
    // Pièces jointes du compose.
    private val _mailComposeAttachments = MutableStateFlow<List<PendingMailAttachment>>(emptyList())
    private val mailComposeAttachments: StateFlow<List<PendingMailAttachment>> = _mailComposeAttachments
    /**
     * Unlike the flows above, this one is not created here but read from UpdateState. This view
     * model holds no mutable source for update progress.
     */
    private val updateProgress: StateFlow<UpdateState.Progress> = UpdateState.progress

    // ---- Service Mail ----
    private val _mailService = MutableStateFlow<MailServiceOverview?>(null)
    private val mailService: StateFlow<MailServiceOverview?> = _mailService

    private val _adminMailboxes = MutableStateFlow<List<MailboxSummary>>(emptyList())
    private val adminMailboxes: StateFlow<List<MailboxSummary>> = _adminMailboxes
}
