package com.velrafen.client

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val DEFAULT_SYNC_URL = "https://proxy.example/api/client.php"
    }

    private val prefs = application.getSharedPreferences("keys", Context.MODE_PRIVATE)
    private val mailHistoryPrefs = application.getSharedPreferences("mail_history", Context.MODE_PRIVATE)
    /**
     * A missing key reads as "", so init skips the refresh until a key is saved.
     */
    private val _key = MutableStateFlow(prefs.getString("active_key", "").orEmpty())
    /**
     * The fallback is repeated because getString returns a nullable type even when a default is
     * passed.
     */
    private val _baseUrl = MutableStateFlow(prefs.getString("sync_base_url", DEFAULT_SYNC_URL) ?: DEFAULT_SYNC_URL)
    private val _savedKeys = MutableStateFlow<List<SavedKey>>(emptyList())
    private val _page = MutableStateFlow("main")
    private val _description = MutableStateFlow("")
    private val _minExpires = MutableStateFlow("")
    private val _proxyFilters = MutableStateFlow(ProxyFilters("", "", "", ""))
    private val _note = MutableStateFlow("")
    private val _status = MutableStateFlow<KeyStatus?>(null)
    private val _summary = MutableStateFlow<List<GroupSummary>>(emptyList())
    private val _errors = MutableStateFlow<List<BackendError>>(emptyList())
    private val _history = MutableStateFlow<List<ClientHistoryItem>>(emptyList())
    private val _keyHistory = MutableStateFlow<List<ClientHistoryItem>>(emptyList())
    private val _expiringProxies = MutableStateFlow<List<ExpiringProxy>>(emptyList())
    private val _currentProxies = MutableStateFlow<List<ProxyRow>>(emptyList())
    private val _proxies = MutableStateFlow<List<ProxyRow>>(emptyList())
    private val _card = MutableStateFlow<GroupCard?>(null)
    private val _mailboxes = MutableStateFlow<List<MailboxSummary>>(emptyList())
    private val _mailAccounts = MutableStateFlow<List<MailAccountSummary>>(emptyList())
    private val _mailToken = MutableStateFlow("")
    private val _mailTokenMatchesAccount = MutableStateFlow(false)
    private val _mailRealMailboxIds = MutableStateFlow<List<Int>>(emptyList())
    private val _mailFolders = MutableStateFlow<Map<Int, List<MailFolder>>>(emptyMap())
    private val _mailInbox = MutableStateFlow<MailInboxResponse?>(null)
    private val _selectedMailboxId = MutableStateFlow(0)
    private val _mailInboxOffset = MutableStateFlow(0)
    private val _mailSearch = MutableStateFlow("")
    private val _mailMessage = MutableStateFlow<MailMessageDetail?>(null)
    private val _mailFolder = MutableStateFlow("INBOX")
    private val _mailHistory = MutableStateFlow<Map<Int, MailboxHistoryCache>>(emptyMap())
    private val _mailCache = MutableStateFlow<Map<String, MailMessageDetail>>(emptyMap())
    private val _mailLoading = MutableStateFlow(false)
    private val _loading = MutableStateFlow(false)
    /**
     * With collectors present, up to 4 messages wait in the buffer before emit suspends. With no
     * collector and no replay, messages are dropped.
     */
    private val _message = MutableSharedFlow<String>(extraBufferCapacity = 4)
    internal val proxyLoadRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 4)

    val key: StateFlow<String> = _key
    val baseUrl: StateFlow<String> = _baseUrl
    val savedKeys: StateFlow<List<SavedKey>> = _savedKeys
    val page: StateFlow<String> = _page
    val description: StateFlow<String> = _description
    val minExpires: StateFlow<String> = _minExpires
    val proxyFilters: StateFlow<ProxyFilters> = _proxyFilters
    val note: StateFlow<String> = _note
    val status: StateFlow<KeyStatus?> = _status
    val summary: StateFlow<List<GroupSummary>> = _summary
    val errors: StateFlow<List<BackendError>> = _errors
    val history: StateFlow<List<ClientHistoryItem>> = _history
    val keyHistory: StateFlow<List<ClientHistoryItem>> = _keyHistory
    val expiringProxies: StateFlow<List<ExpiringProxy>> = _expiringProxies
    val currentProxies: StateFlow<List<ProxyRow>> = _currentProxies
    val proxies: StateFlow<List<ProxyRow>> = _proxies
    val card: StateFlow<GroupCard?> = _card
    val mailboxes: StateFlow<List<MailboxSummary>> = _mailboxes
    val mailAccounts: StateFlow<List<MailAccountSummary>> = _mailAccounts
    val mailToken: StateFlow<String> = _mailToken
    /**
     * True only when the token matches the account and _mailRealMailboxIds holds at least one
     * positive id, so an empty list or ids of 0 and below count as unlinked. Eagerly keeps it
     * current even with no collector.
     */
    val hasLinkedMailbox: StateFlow<Boolean> = combine(
        _mailTokenMatchesAccount,
        _mailRealMailboxIds
    ) { mailTokenMatchesAccount, realMailboxIds ->
        mailTokenMatchesAccount && realMailboxIds.any { it > 0 }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val mailTokenMatchesAccount: StateFlow<Boolean> = _mailTokenMatchesAccount
    /**
     * Account ids take priority. Mailbox realMailId values are used only when there are no
     * accounts and the token matches. Non-positive ids are always dropped, so accounts with ids
     * [3, 0] give [3].
     */
    val mailRealMailboxIds: StateFlow<List<Int>> = combine(
        _mailAccounts,
        _mailTokenMatchesAccount,
        _mailboxes
    ) { accounts, tokenMatchesAccount, mailboxes ->
        when {
            accounts.isNotEmpty() -> accounts.map { it.id }.filter { it > 0 }
            tokenMatchesAccount -> mailboxes.map { it.realMailId }.filter { it > 0 }
            else -> emptyList()
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val mailFolders: StateFlow<Map<Int, List<MailFolder>>> = _mailFolders
    val mailInbox: StateFlow<MailInboxResponse?> = _mailInbox
    val selectedMailboxId: StateFlow<Int> = _selectedMailboxId
    val mailInboxOffset: StateFlow<Int> = _mailInboxOffset
    val mailSearch: StateFlow<String> = _mailSearch
    val mailMessage: StateFlow<MailMessageDetail?> = _mailMessage
    val mailFolder: StateFlow<String> = _mailFolder
    val mailHistory: StateFlow<Map<Int, MailboxHistoryCache>> = _mailHistory
    val mailLoading: StateFlow<Boolean> = _mailLoading
    val loading: StateFlow<Boolean> = _loading
    val message: SharedFlow<String> = _message

    /**
     * Data is only fetched at startup when a non-blank key is already stored.
     */
    init {
        if (_key.value.isNotBlank()) {
            refreshAll(_key.value)
        }
    }

    /**
     * The offset is reset so a new query always starts from the first page.
     */
    fun searchMail(query: String) {
        _mailSearch.value = query
        _mailInboxOffset.value = 0
        loadMailInbox(offset = 0, q = query)
    }

    /**
     * Clears the open message and the search, because both belong to the previous folder. The
     * default mailboxId is read at each call, not fixed once.
     */
    fun selectMailFolder(folder: String, mailboxId: Int = _selectedMailboxId.value) {
        _mailFolder.value = folder
        _mailMessage.value = null
        _mailInboxOffset.value = 0
        _mailSearch.value = ""
        loadMailInbox(mailboxId, folder, 0, "")
    }

    fun openMailMessage(uid: String, mailboxId: Int = _selectedMailboxId.value) {
        val token = _mailToken.value
        // Invalid input returns silently, with no message and no request.
        if (token.isBlank() || mailboxId <= 0 || uid.isBlank()) return

        viewModelScope.launch {
            runCatching {
                // The folder is read when the coroutine runs, so a folder switch just before this
                // line changes which folder is queried.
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
                // Falls back to a fixed text when the exception message is null or blank.
                emit(it.message?.takeIf(String::isNotBlank) ?: "Не удалось открыть письмо")
            }
        }
    }

    fun closeMailMessage() {
        _mailMessage.value = null
    }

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
                // The result of mailDelete is passed on as the user-facing message.
                emit(it)
                // Only closes the viewer if it shows the deleted uid, so a different open message
                // stays open.
                if (_mailMessage.value?.uid == uid) {
                    closeMailMessage()
                }
                // Reloads with the current offset and search so the user stays on the same page
                // and filter.
                loadMailInbox(mailboxId, _mailFolder.value, _mailInboxOffset.value, _mailSearch.value)
            }.onFailure {
                emit(it.message?.takeIf(String::isNotBlank) ?: "Не удалось удалить письмо")
            }
        }
    }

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
                // Only closes the viewer if it shows the moved uid, because a moved message is no
                // longer in the current folder.
                if (_mailMessage.value?.uid == uid) {
                    closeMailMessage()
                }
                // The current folder is reloaded, not the target, so the moved message drops out
                // of the list.
                loadMailInbox(mailboxId, _mailFolder.value, _mailInboxOffset.value, _mailSearch.value)
            }.onFailure {
                emit(it.message?.takeIf(String::isNotBlank) ?: "Не удалось переместить письмо")
            }
        }
    }
}
