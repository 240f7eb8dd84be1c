package com.velrafen.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velrafen.client.core.DeployerClient
import com.velrafen.client.push.PushService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

// Part 3 of 17 of MainViewModel: the public state accessors, the deployer calls and job
// polling, mail diagnostics, push and auto-update settings, and the login and phone-auth
// entry points. Declared in other parts of the class:
//   fun setBaseUrl(rawBaseUrl: String, refreshAfter: Boolean)
//   fun startPush()
//   private fun normalizePhone(raw: String): String
//   fun emit(message: String)
//   class PendingMailAttachment
//   the private backing flows of the public flows below that have none here
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SettingsRepository(application)

    /**
     * The key starts as the stored value, and login and its failure keep both in step.
     */
    private val _key = MutableStateFlow(repository.key)
    val key = _key.asStateFlow()

    val baseUrl = _baseUrl.asStateFlow()

    val state = _state.asStateFlow()

    val appInfo = _appInfo.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    val busy = _busy.asStateFlow()

    /** Последние 40 строк диагностики почты, новые сверху. */
    private val _mailDiag = MutableStateFlow("")
    val mailDiag = _mailDiag.asStateFlow()

    fun reportMailDiag(event: String) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe, so
        // one instance should not be shared between callers.
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val line = "[$stamp] $event"
        val prev = _mailDiag.value
        // The newest line goes on top and the list is cut to 40 lines, so once 40 are held each
        // new event drops the oldest one.
        _mailDiag.value = "$line\n$prev".lineSequence().take(40).joinToString("\n")
    }

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    val snackbar = _snackbar.asSharedFlow()

    // ---------------- Авторизация с экрана входа (телефон + код) ----------------
    private val _authStage = MutableStateFlow("phone")
    val authStage = _authStage.asStateFlow()

    private val _authPhone = MutableStateFlow("")
    val authPhone = _authPhone.asStateFlow()

    private val _authBusy = MutableStateFlow(false)
    val authBusy = _authBusy.asStateFlow()

    /** Сообщение под полями авторизации. */
    private val _authMessage = MutableStateFlow<String?>(null)
    val authMessage = _authMessage.asStateFlow()

    // ---------------- Обновления ----------------
    val updateAvailable = _updateAvailable.asStateFlow()

    val updateChecking = _updateChecking.asStateFlow()

    val updating = _updating.asStateFlow()

    val savedUpdate = _savedUpdate.asStateFlow()

    // ---------------- Роутинг ----------------
    val routing = _routing.asStateFlow()

    // ---------------- Поддержка ----------------
    val support = _support.asStateFlow()

    val supportBusy = _supportBusy.asStateFlow()

    // ---------------- Режим администратора ----------------
    val adminMode = _adminMode.asStateFlow()

    // ---------------- Наблюдение (CCTV) ----------------
    val cctvMe = _cctvMe.asStateFlow()

    val cctvAdmin = _cctvAdmin.asStateFlow()

    val cctvBusy = _cctvBusy.asStateFlow()

    // ---------------- Мои сервисы ----------------
    val myServices = _myServices.asStateFlow()

    val servicesBusy = _servicesBusy.asStateFlow()

    // ---------------- Админ: сервисы ----------------
    val adminServices = _adminServices.asStateFlow()

    val adminBusy = _adminBusy.asStateFlow()

    // ---------------- Админ ----------------
    val adminOverview = _adminOverview.asStateFlow()

    val adminMessages = _adminMessages.asStateFlow()

    val routingPending = _routingPending.asStateFlow()

    val bypassPackages = _bypassPackages.asStateFlow()

    // ---------------- Приложения ----------------
    val clientAppSettings = _clientAppSettings.asStateFlow()

    val installedApps = _installedApps.asStateFlow()

    val appsBusy = _appsBusy.asStateFlow()

    val appSuggestions = _appSuggestions.asStateFlow()

    // ---------------- Реклама ----------------
    val marketing = _marketing.asStateFlow()

    val marketingBusy = _marketingBusy.asStateFlow()

    val adminMarketing = _adminMarketing.asStateFlow()

    val adminThreadId = _adminThreadId.asStateFlow()

    val adminFocusThread = _adminFocusThread.asStateFlow()

    val adminClients = _adminClients.asStateFlow()

    val adminStats = _adminStats.asStateFlow()

    val adminPlans = _adminPlans.asStateFlow()

    val adminPayments = _adminPayments.asStateFlow()

    val qrTicket = _qrTicket.asStateFlow()

    val qrBusy = _qrBusy.asStateFlow()

    val adminServers = _adminServers.asStateFlow()

    val serversBusy = _serversBusy.asStateFlow()

    // ---------------- Деплой-центр ----------------
    private val _deployerCenter = MutableStateFlow("")
    val deployerCenter = _deployerCenter.asStateFlow()
    val deployerBusy = _deployerBusy.asStateFlow()
    private val _deployerStatus = MutableStateFlow<JSONObject?>(null)
    val deployerStatus = _deployerStatus.asStateFlow()
    private val _deployerLog = MutableStateFlow("")
    val deployerLog = _deployerLog.asStateFlow()

    /**
     * The centre is trimmed here. Each deployer call reads the centre and key as they are at call
     * time.
     */
    fun setDeployerCenter(value: String) { _deployerCenter.value = value.trim() }

    fun setDeployerStatus(value: JSONObject?) { _deployerStatus.value = value }

    fun setDeployerLog(value: String) { _deployerLog.value = value }

    suspend fun refreshDeployerStatus(): DeployerClient.Result =
        DeployerClient.status(_deployerCenter.value, _key.value)

    suspend fun deployerSwitch(target: String, dryRun: Boolean, confirm: Boolean): DeployerClient.Result =
        DeployerClient.switch_(_deployerCenter.value, _key.value, target, dryRun, confirm)

    suspend fun deployerDeploy(ip: String, project: String, dryRun: Boolean, confirm: Boolean): DeployerClient.Result =
        DeployerClient.deploy(_deployerCenter.value, _key.value, ip, project, dryRun, confirm)

    suspend fun deployerCredentials(): DeployerClient.Result =
        DeployerClient.credentials(_deployerCenter.value, _key.value)

    /** Опрашивает задачу раз в секунду (не более 40 раз), пока она в очереди или выполняется. */
    suspend fun pollDeployerJob(jobId: String, onTick: (String) -> Unit) {
        // Each poll is followed by a one-second delay, including the 40th, so the wait is about 40
        // seconds plus the time the requests take.
        repeat(40) {
            val res = DeployerClient.job(_deployerCenter.value, _key.value, jobId)
            val status = res.json.optString("status", "")
            val logs = res.json.optJSONArray("logs")
            // Each tick rebuilds the full text (status plus every log line so far), so onTick gets
            // the whole log each time rather than only the new lines.
            val text = buildString {
                append("Статус: ").append(status.ifBlank { "?" }).append('\n')
                if (logs != null) for (i in 0 until logs.length()) append(logs.optString(i)).append('\n')
            }
            onTick(text)
            // Polling stops on any status other than "queued" or "running", including a blank one
            // from a reply with no status field. After 40 polls it returns quietly, leaving the
            // last tick as the final text.
            if (status != "queued" && status != "running") return
            delay(1000)
        }
    }

    // ---------------- Почта ----------------
    val mailBaseUrl = _mailBaseUrl.asStateFlow()

    val mailToken = _mailToken.asStateFlow()

    val mailProfile = _mailProfile.asStateFlow()

    val mailBusy = _mailBusy.asStateFlow()

    val mailPlans = _mailPlans.asStateFlow()

    val mailboxes = _mailboxes.asStateFlow()

    val selectedMailboxId = _selectedMailboxId.asStateFlow()

    val mailInbox = _mailInbox.asStateFlow()

    val mailInboxTotal = _mailInboxTotal.asStateFlow()

    val mailInboxOffset = _mailInboxOffset.asStateFlow()

    val mailSearch = _mailSearch.asStateFlow()

    val mailMessage = _mailMessage.asStateFlow()

    val mailInboxBusy = _mailInboxBusy.asStateFlow()

    val mailSendBusy = _mailSendBusy.asStateFlow()

    val mailDraftBusy = _mailDraftBusy.asStateFlow()

    val mailFolder = _mailFolder.asStateFlow()

    val mailDraftUid = _mailDraftUid.asStateFlow()

    val mailComposeAttachments = _mailComposeAttachments.asStateFlow()

    val updateProgress = _updateProgress.asStateFlow()

    val pushEnabled: Boolean get() = repository.pushEnabled

    fun setPushEnabled(value: Boolean) {
        repository.pushEnabled = value
        // The choice is saved before push is started or stopped, so it stays in the repository
        // whatever the start or stop does.
        if (value) startPush() else PushService.stop(getApplication())
    }

    val autoUpdate: Boolean get() = repository.autoUpdate

    fun setAutoUpdate(value: Boolean) { repository.autoUpdate = value }

    fun login(rawKey: String, rawBaseUrl: String? = null) {
        val normalizedKey = rawKey.trim()
        if (normalizedKey.isBlank()) {
            emit("Введите ключ доступа")
            return
        }
        // A null rawBaseUrl keeps the current base URL. refreshAfter is false so nothing is
        // refreshed before the key has been checked.
        if (rawBaseUrl != null) {
            setBaseUrl(rawBaseUrl, false)
        }
        _isLoading.value = true
        _error.value = null
        viewModelScope.launch {
            // The key is saved only after the server returns a state for it. On failure the stored
            // key is cleared, so a bad key also replaces any key that was saved before.
            runCatching { ApiClient.state(baseUrl.value, normalizedKey) }
                .onSuccess { state ->
                    repository.key = normalizedKey
                    _key.value = normalizedKey
                    _state.value = state
                    refreshAllAfterLogin(normalizedKey)
                }
                .onFailure {
                    repository.key = ""
                    _key.value = ""
                    _state.value = null
                    _error.value = humanError(it)
                }
            // This runs after either branch, so the loading flag is always cleared once the
            // request ends.
            _isLoading.value = false
        }
    }

    // =========================================================================
    // Авторизация с экрана входа
    // =========================================================================

    fun requestAuthCode(phone: String, rawBaseUrl: String) {
        val normalized = normalizePhone(phone)
        // Fewer than 10 characters after normalizePhone counts as no number, and no request is
        // made.
        if (normalized.length < 10) {
            _authMessage.value = "Введите номер телефона"
            return
        }
        setBaseUrl(rawBaseUrl, false)
        _authBusy.value = true
        _authMessage.value = null
        viewModelScope.launch {
            runCatching { ApiClient.authStart(baseUrl.value, normalized) }
                .onSuccess {
                    _authPhone.value = normalized
                    // The code stage is entered only after the server accepted the number, and
                    // verifyAuthCode relies on _authPhone being set here.
                    _authStage.value = "code"
                }
                .onFailure { _authMessage.value = humanError(it) }
            _authBusy.value = false
        }
    }

    fun verifyAuthCode(code: String) {
        val phone = _authPhone.value
        // A blank phone means the code step was reached without a successful start, so the flow
        // goes back to the phone step.
        if (phone.isBlank()) {
            // Номера нет — вернуться к первому шагу.
            _authStage.value = "phone"
            return
        }
        // Only digits are kept, so input like "123 456" passes as a 6-digit code.
        val clean = code.filter(Char::isDigit)
        if (clean.length != 6) {
            _authMessage.value = "Код состоит из 6 цифр"
            return
        }
        _authBusy.value = true
        _authMessage.value = null
        viewModelScope.launch {
            runCatching { ApiClient.authVerify(baseUrl.value, phone, clean) }
                .onSuccess {
                    // Only the stage and message are reset here; _authPhone keeps the last number.
                    resetAuth()
                }
                .onFailure { _authMessage.value = humanError(it) }
            _authBusy.value = false
        }
    }

    fun resetAuth() {
        _authStage.value = "phone"
        _authMessage.value = null
    }
}
