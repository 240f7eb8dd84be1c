package com.velrafen.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// This file shows part of the MainViewModel class: the handlers that change proxy mode, toggle and suggest
// client apps, and load or act on support, admin, and promo/referral data.
// Members used here, declared in other parts:
// fun loadRouting(force: Boolean)
// fun loadClientApps()
// fun claimAdReward(provider: String = "yandex")
// fun loadAdminMarketing()
// fun loadAdminAppSuggestions()
// fun loadAdminBypass()
// fun loadAdminClients(filter: String? = null)
// fun loadAdminPayments()
// fun loadAdminServers()
// fun emit(message: String)
class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val _key: MutableStateFlow<String> = MutableStateFlow("")
    internal val _baseUrl = MutableStateFlow(BuildConfig.BASE_URL)
    val error: StateFlow<String> = _error.asStateFlow()
    internal val _support = MutableStateFlow<List<SupportMessage>>(emptyList())
    internal val _supportBusy = MutableStateFlow(false)

    internal val _adminMode = MutableStateFlow(false)
    internal val _adminBusy = MutableStateFlow(false)
    internal val _appsBusy = MutableStateFlow(false)
    internal val _marketingBusy = MutableStateFlow(false)

    fun setProMode(enabled: Boolean) {
        val k = _key.value
        // _appsBusy is shared with toggleClientApp and suggestClientApp, so a call made while any
        // of them runs is dropped silently.
        if (k.isBlank() || _appsBusy.value) return
        _appsBusy.value = true
        viewModelScope.launch {
            try {
                emit(ApiClient.setProMode(k, _baseUrl.value, enabled))
                loadClientApps()
                // Client apps and routing are reloaded after the change, with force = true for
                // routing.
                loadRouting(force = true)
            } catch (e: Exception) {
                // A blank exception message counts as missing and falls back to the fixed text.
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось переключить режим")
            } finally {
                _appsBusy.value = false
            }
        }
    }

    fun toggleClientApp(packageName: String, enabled: Boolean, label: String = "") {
        val k = _key.value
        val pkg = packageName.trim()
        if (k.isBlank() || pkg.isBlank() || _appsBusy.value) return
        _appsBusy.value = true
        viewModelScope.launch {
            // A blank label falls back to the trimmed package name.
            runCatching { ApiClient.toggleApp(k, _baseUrl.value, pkg, enabled, label.ifBlank { pkg }) }
                .onSuccess { emit(it) }
                .onFailure { emit(it.message ?: "Не удалось сохранить настройку приложения") }
            _appsBusy.value = false
        }
    }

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


    fun loadSupport() {
        val k = _key.value
        if (k.isBlank()) return
        // Only messages after the newest held id are requested; with an empty list the lastId is
        // 0, so the whole history is asked for.
        val lastId = _support.value.lastOrNull()?.id ?: 0L
        viewModelScope.launch {
            // A failed fetch is ignored here without emitting a message, and the list stays as it
            // was.
            runCatching { ApiClient.getSupport(k, _baseUrl.value, lastId) }
                .onSuccess { page ->
                    val merged = _support.value.toMutableList()
                    // Each incoming item replaces any held copy with the same id, so overlapping
                    // or repeated fetches never duplicate messages; sorting by id keeps the list
                    // in order.
                    page.items.forEach { incoming -> merged.removeAll { it.id == incoming.id }; merged += incoming }
                    _support.value = merged.sortedBy { it.id }
                }
        }
    }

    fun sendSupport(text: String) {
        val body = text.trim()
        if (body.isBlank()) return
        val k = _key.value
        if (k.isBlank()) return
        if (_supportBusy.value) return
        _supportBusy.value = true
        viewModelScope.launch {
            // On success a reload of the messages is started before the reply is emitted.
            runCatching { ApiClient.sendSupport(k, _baseUrl.value, body) }
                .onSuccess { loadSupport(); emit(it) }
                .onFailure { emit(it.message ?: "Не удалось отправить сообщение") }
            _supportBusy.value = false
        }
    }

    fun unlockAdmin(code: String) {
        val k = _key.value
        if (k.isBlank()) return
        val clean = code.trim()
        // A code shorter than four characters after trimming is rejected locally without a
        // request.
        if (clean.length < 4) { emit("Введите код администратора"); return }
        if (_adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            // On success _adminMode is set before loadAdmin is called, since loadAdmin returns
            // early while it is false.
            runCatching { ApiClient.admin(k, _baseUrl.value, clean, "status") }
                .onSuccess { _adminMode.value = true; emit("Админка открыта"); loadAdmin() }
                .onFailure { emit(it.message ?: "Не удалось открыть админку") }
            _adminBusy.value = false
        }
    }

    fun loadAdmin() {
        if (!_adminMode.value) return
        val k = _key.value
        if (k.isBlank()) return
        viewModelScope.launch {
            runCatching { ApiClient.admin(k, _baseUrl.value, "", "status") }
                .onSuccess { _adminStatus.value = it.data }
                .onFailure { emit(it.message ?: "Не удалось загрузить админку") }
        }
        // These loads start at once, in parallel with the status request above, not after it
        // succeeds.
        loadAdminBypass()
        loadAdminAppSuggestions()
        loadAdminMarketing()
        loadAdminClients()
        loadAdminPayments()
        loadAdminServers()
    }

    // маркетинг (промо + рефералы)
    fun redeemPromo(code: String) {
        val k = _key.value
        val clean = code.trim()
        // _marketingBusy is shared with applyReferralCode, so only one marketing request runs at a
        // time.
        if (k.isBlank() || clean.isBlank() || _marketingBusy.value) return
        _marketingBusy.value = true
        viewModelScope.launch {
            runCatching { ApiClient.redeemPromo(k, _baseUrl.value, clean) }
                .onSuccess { emit(it) }
                .onFailure { emit(it.message ?: "Не удалось активировать промокод") }
            _marketingBusy.value = false
        }
    }

    fun applyReferralCode(code: String) {
        val k = _key.value
        val clean = code.trim()
        if (k.isBlank() || clean.isBlank() || _marketingBusy.value) return
        _marketingBusy.value = true
        viewModelScope.launch {
            runCatching { ApiClient.applyReferralCode(k, _baseUrl.value, clean) }
                .onSuccess { emit(it) }
                .onFailure { emit(it.message ?: "Не удалось применить реферальный код") }
            _marketingBusy.value = false
        }
    }

}
