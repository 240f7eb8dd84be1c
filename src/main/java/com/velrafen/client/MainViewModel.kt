package com.velrafen.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: ProxyRepository,
    private val vpnManager: VpnManager,
) : ViewModel() {

    fun deleteMailDomain(id: Int) {
        // Without a license key the call does nothing, and the busy flag is never raised.
        val currentKey = _licenseKey.value ?: return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                ApiClient.adminMailDomainDelete(currentKey, _baseUrl.value, id)
                emit("Домен удалён")
                // The mail service reloads only after a successful delete.
                loadMailService()
            } catch (error: Exception) {
                emit(error.message.orEmpty().ifBlank { "Не удалось удалить домен" })
            } finally {
                // Busy is cleared in finally, so a failed request cannot leave the admin UI
                // locked.
                _adminBusy.value = false
            }
        }
    }

    // ─── Admin mode ───────────────────────────────────────────────────

    fun exitAdmin() {
        val currentKey = _licenseKey.value ?: return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                // Local admin state is cleared only when the server confirms the exit. The mode is
                // saved first, then the cached admin data is dropped so no admin lists stay
                // visible after refresh().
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

    fun grantAdmin(target: String) {
        val currentKey = _licenseKey.value ?: return
        viewModelScope.launch {
            try {
                // Возвращает ник, которому выданы права — для понятного тоста.
                val who = ApiClient.adminGrant(currentKey, _baseUrl.value, target)
                // A blank nickname falls back to the generic toast.
                emit(if (who.isBlank()) "Права выданы" else "Права выданы: $who")
                loadAdmin()  // обновить обзор
            } catch (error: Exception) {
                emit(error.message.orEmpty().ifBlank { "Не удалось выдать права" })
            }
        }
    }

    fun loadAdmin() {
        val currentKey = _licenseKey.value ?: return
        viewModelScope.launch {
            // Overview and routing load independently, so one failing does not block the other. On
            // failure the previous value stays as it was.
            runCatching { ApiClient.adminOverview(currentKey, _baseUrl.value) }
                .onSuccess { _adminOverview.value = it }
            // Only the pending list is kept. The second part of the routing result is ignored
            // here.
            runCatching { ApiClient.adminRouting(currentKey, _baseUrl.value) }
                .onSuccess { (pending, _) ->
                    _routingPending.value = pending
                }
        }
    }

    /**
     * «Кандидаты на обход» — приложения, которые сервер предлагает
     * для работы в обход. Ошибки загрузки молча игнорируются.
     */
    fun loadAdminAppSuggestions() {
        val currentKey = _licenseKey.value ?: return
        viewModelScope.launch {
            runCatching { ApiClient.adminAppSuggestions(currentKey, _baseUrl.value) }
                .onSuccess { _appSuggestions.value = it }
        }
    }
}
