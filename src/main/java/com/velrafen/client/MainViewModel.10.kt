package com.velrafen.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var _key: MutableStateFlow<String>
    private lateinit var _baseUrl: MutableStateFlow<String>
    private lateinit var error: StateFlow<String>
    private lateinit var _adminMode: MutableStateFlow<Boolean>
    private lateinit var _adminBusy: MutableStateFlow<Boolean>
    private lateinit var _adminMarketing: MutableStateFlow<MarketingAdmin?>
    private lateinit var _qrTicket: MutableStateFlow<QrTicket?>
    private lateinit var _qrBusy: MutableStateFlow<Boolean>

    fun removePromo(id: Int) {
        val k = _key.value
        // Only one admin operation runs at a time. The flag is set before launch so a second tap
        // is rejected before the coroutine starts, and the finally block clears it even when the
        // request fails.
        if (k.isBlank() || id <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                // The call's result replaces the stored marketing state, so no separate reload is
                // needed.
                _adminMarketing.value = ApiClient.adminPromoRemove(k, _baseUrl.value, id)
                emit("Промокод удалён")
            } catch (e: Exception) {
                // A null or blank exception message falls back to the fixed text.
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось удалить промокод")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    /** Список предложений приложений от пользователей (только в режиме админа). */
    fun loadAdminAppSuggestions() {
        if (!_adminMode.value) return
        val key = _key.value
        if (key.isBlank()) return
        viewModelScope.launch { fetchAdminAppSuggestions(key) }
    }

    /** Одобрить или отклонить предложение приложения, затем перезагрузить данные админки и маршрутизации. */
    fun decideAppSuggestion(id: Int, approve: Boolean) {
        // The key is read once, so the request uses the key current at tap time.
        val k = _key.value
        if (k.isBlank() || id <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                emit(ApiClient.adminDecideAppSuggestion(k, _baseUrl.value, id, approve))
                // These reloads run only if the decision call succeeded. Each one launches its own
                // coroutine and returns, so the busy flag is cleared without waiting for them.
                loadAdminBypass(); loadAdminAppSuggestions(); loadAdmin(); loadRouting(force = true)
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось обработать предложение")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    fun exitAdmin() {
        val k = _key.value
        if (k.isBlank() || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch { exitAdminSession(k) }
    }

    fun loadAdminBypass() {
        if (!_adminMode.value) return
        val key = _key.value
        if (key.isBlank()) return
        viewModelScope.launch { fetchAdminBypass(key) }
    }

    fun loadAdminClients(query: String = "") {
        if (!_adminMode.value) return
        val key = _key.value
        if (key.isBlank()) return
        viewModelScope.launch { fetchAdminClients(key, query) }
    }

    fun adminCreateClient(name: String, phone: String, limitGb: Double, balance: Double, planId: Int) {
        val k = _key.value
        if (k.isBlank() || _adminBusy.value) return
        // A blank name is reported without setting the busy flag.
        if (name.isBlank()) { emit("Введите имя клиента"); return }
        _adminBusy.value = true
        viewModelScope.launch { createAdminClient(k, name, phone, limitGb, balance, planId) }
    }

    fun adminClientAction(clientId: Int, action: String, amount: Double? = null, days: Int? = null, phone: String? = null, planId: Int? = null, on: Boolean? = null) {
        val k = _key.value
        if (k.isBlank() || clientId <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch { runAdminClientAction(k, clientId, action, amount, days, phone, planId, on) }
    }

    fun adminMakeQr(clientId: Int) {
        val k = _key.value
        if (k.isBlank() || clientId <= 0) return
        // This uses its own busy flag, not the admin one, so a QR request can run during another
        // admin operation.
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
}
