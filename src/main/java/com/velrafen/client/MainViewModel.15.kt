package com.velrafen.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SettingsRepository(application)

    private val _key = MutableStateFlow("")
    private val _baseUrl = MutableStateFlow("")
    private val _mailToken = MutableStateFlow("")
    private val _mailProfile = MutableStateFlow<MailProfile?>(null)
    private val _mailBusy = MutableStateFlow(false)

    private val _mailboxes = MutableStateFlow<List<MailboxSummary>>(emptyList())
    private val _selectedMailboxId = MutableStateFlow(0)
    private val _mailInbox = MutableStateFlow<List<MailMessageSummary>>(emptyList())
    val mailInbox: StateFlow<List<MailMessageSummary>> = _mailInbox.asStateFlow()
    private val _mailInboxTotal = MutableStateFlow(0)
    private val _mailInboxOffset = MutableStateFlow(0)
    private val _mailSearch = MutableStateFlow("")
    private val _mailMessage = MutableStateFlow<MailMessageDetail?>(null)
    private val _mailInboxBusy = MutableStateFlow(false)
    private val _mailFolder = MutableStateFlow("inbox")

    fun refreshMail() {
        val token = _mailToken.value
        // A busy flag set before launching makes a second call return at once, so only one session
        // or refresh request runs at a time.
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
            // This branch only creates the session; it does not load mailboxes.
            return
        }
        _mailBusy.value = true
        viewModelScope.launch {
            try {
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
                // Any other error is shown as is and no new SSO login is attempted.
                if (!looksExpired) {
                    emit(msg.ifBlank { "Не удалось обновить почту" })
                    return@launch
                }
                // One SSO retry with the stored key. Any failure in it ends in a single sign-in
                // hint, and the finally block still clears the busy flag.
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

    fun loadMailboxes() {
        val token = _mailToken.value
        if (token.isBlank()) return
        viewModelScope.launch {
            runCatching {
                ApiClient.mailMailboxes(_key.value, token, _baseUrl.value)
            }.onSuccess { boxes ->
                _mailboxes.value = boxes
                val sel = _selectedMailboxId.value
                // Keeps the current mailbox if it is still listed, otherwise takes the first one.
                // With selection 5 and ids [3, 7], 3 is chosen.
                val chosen = boxes.firstOrNull { it.id == sel }?.id
                    ?: boxes.firstOrNull()?.id
                    ?: 0
                if (chosen != sel) _selectedMailboxId.value = chosen
                if (chosen > 0) loadMailInbox(mailboxId = chosen, offset = 0)
            }
        }
    }

    fun selectMailbox(mailboxId: Int) {
        _selectedMailboxId.value = mailboxId
        // An open message belongs to the previous mailbox, so it is cleared before the new list
        // arrives.
        _mailMessage.value = null
        loadMailInbox(mailboxId = mailboxId, offset = 0)
    }

    fun loadMailInbox(mailboxId: Int = _selectedMailboxId.value, folder: String = _mailFolder.value, offset: Int = 0, q: String = _mailSearch.value) {
        val token = _mailToken.value
        // While an inbox request is in flight, further calls are dropped, not queued.
        if (token.isBlank() || mailboxId <= 0 || _mailInboxBusy.value) return
        _mailInboxBusy.value = true
        viewModelScope.launch {
            try {
                val page = ApiClient.mailInbox(_key.value, token, mailboxId, _baseUrl.value, limit = 40, folder = folder, offset = offset, q = q)
                // Each page replaces the list instead of appending. Total and offset come from the
                // response, not from the arguments.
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

}
