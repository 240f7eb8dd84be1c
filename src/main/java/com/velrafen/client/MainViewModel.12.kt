package com.velrafen.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * These flows are internal so the run* helpers, which take this view model, can read and
     * update them.
     */
    internal val repository = SettingsRepository(application)
    internal val _key = MutableStateFlow("")
    internal val _baseUrl = MutableStateFlow("")
    internal val _adminMode = MutableStateFlow(false)
    internal val _cctvBusy = MutableStateFlow(false)
    internal val _adminBusy = MutableStateFlow(false)
    internal val _serversBusy = MutableStateFlow(false)
    internal val _mailToken = MutableStateFlow("")
    internal val _mailProfile = MutableStateFlow<MailProfile?>(null)
    internal val _mailBusy = MutableStateFlow(false)
    private val _adminMailboxes = MutableStateFlow<List<MailboxSummary>>(emptyList())
    /**
     * Read-only view. Only loadAdminMailMailboxes writes the list, and only on success, so a
     * failed load keeps the old list.
     */
    val adminMailboxes: StateFlow<List<MailboxSummary>> = _adminMailboxes

    /**
     * Throws instead of emitting, so a suspend caller gets either a URL or an exception.
     */
    suspend fun cctvSsoUrl(next: String = "/"): String {
        val key = _key.value
        if (key.isBlank()) {
            throw ApiException("Ключ не найден")
        }
        return ApiClient.cctvSso(key, _baseUrl.value, next)
    }

    fun loadCctvAdmin() {
        // Outside admin mode the call does nothing and shows no message.
        if (!_adminMode.value) return
        val key = _key.value
        if (key.isBlank()) return
        viewModelScope.launch {
            runLoadCctvAdmin(key, this@MainViewModel)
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
        if (extKey.trim().isBlank()) {
            emit("Нужен ext_key клиента")
            return
        }
        // Set before launching, so a second call that arrives before the coroutine starts is
        // rejected by the busy check above.
        _cctvBusy.value = true
        viewModelScope.launch {
            runSaveCctvService(
                key,
                this@MainViewModel,
                id,
                extKey,
                clientName,
                clientContact,
                camerasLimit,
                archiveDays,
                price,
                status,
                cctvUsername,
                note,
            )
        }
    }

    fun deleteCctvService(id: Int) {
        val key = _key.value
        // Ids at or below zero are refused here, while saveCctvService defaults id to 0.
        if (key.isBlank() || id <= 0 || _cctvBusy.value) return
        _cctvBusy.value = true
        viewModelScope.launch {
            runDeleteCctvService(key, this@MainViewModel, id)
        }
    }

    suspend fun adminCctvSsoUrl(next: String = "/admin"): String {
        val key = _key.value
        if (key.isBlank()) {
            throw ApiException("Ключ не найден")
        }
        return ApiClient.adminCctvSso(key, _baseUrl.value, next)
    }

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
            runAddMailDomain(key, this@MainViewModel, domain, clientName, clientContact, note, status, price)
        }
    }

    fun deleteMailDomain(id: Int) {
        val key = _key.value
        if (key.isBlank() || id <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            runDeleteMailDomain(key, this@MainViewModel, id)
        }
    }

    fun loadAdminMailMailboxes(clientId: Int = 0, q: String = "") {
        if (!_adminMode.value) return
        viewModelScope.launch {
            // The key is read when the coroutine runs and, unlike the other loaders, is not
            // checked for blank first.
            runCatching { ApiClient.adminMailMailboxes(_key.value, _baseUrl.value, clientId, q) }
                .onSuccess { _adminMailboxes.value = it }
                .onFailure { emit(it.message.orEmpty().ifBlank { "Не удалось загрузить ящики" }) }
        }
    }

    fun bindAdminMailbox(mailboxId: Int, vpnClientId: Int) {
        if (!_adminMode.value) return
        viewModelScope.launch {
            runCatching { ApiClient.adminMailBind(_key.value, _baseUrl.value, mailboxId, vpnClientId) }
                .onSuccess {
                    emit(it)
                    // Reloads only the mailboxes of the client just bound, replacing any previous
                    // filter and query.
                    loadAdminMailMailboxes(vpnClientId)
                }
                .onFailure { emit(it.message.orEmpty().ifBlank { "Не удалось сохранить привязку" }) }
        }
    }

    fun mailSsoLogin() {
        val key = _key.value
        if (key.isBlank()) {
            emit("Сначала войдите в приложение")
            return
        }
        // The key check comes first, so a blank key still shows its message even while a mail
        // login is running.
        if (_mailBusy.value) return
        _mailBusy.value = true
        viewModelScope.launch {
            runMailSsoLogin(key, this@MainViewModel)
        }
    }

    // Stores the new mail session; falls back to the webmail login page when no SSO link is returned.
    suspend fun mailWebmailSsoUrl(): String {
        val key = _key.value
        if (key.isBlank()) throw Exception("Сначала войдите в приложение")
        val session = ApiClient.mailSso(key, _baseUrl.value)
        // Persisted before the in-memory flows are updated. If mailSso throws, nothing is stored
        // or changed.
        repository.setMailToken(session.token)
        repository.setMailEmail(session.profile.email)
        _mailToken.value = session.token
        _mailProfile.value = session.profile
        return session.webmailSsoUrl.ifBlank { "https://webmail.example/?_task=login" }
    }

    fun applyAdminServers(primaryHost: String, hosts: List<String>) {
        val key = _key.value
        if (key.isBlank() || _serversBusy.value) return
        _serversBusy.value = true
        viewModelScope.launch {
            runApplyAdminServers(key, this@MainViewModel, primaryHost, hosts)
        }
    }

    fun loadAdminPayments() {
        if (!_adminMode.value) return
        val key = _key.value
        if (key.isBlank()) return
        viewModelScope.launch {
            runLoadAdminPayments(key, this@MainViewModel)
        }
    }

    fun adminDecidePayment(id: Int, approve: Boolean) {
        val key = _key.value
        if (key.isBlank() || id <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            runAdminDecidePayment(key, this@MainViewModel, id, approve)
        }
    }
}
