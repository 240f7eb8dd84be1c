package com.velrafen.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velrafen.client.push.PushService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val _key = MutableStateFlow("")
    internal val _baseUrl = MutableStateFlow("")

    // Set while a request is in flight, so the same request can't be fired twice at once.
    private val _busy = MutableStateFlow(false)

    // Set while an admin request is in flight.
    internal val _adminBusy = MutableStateFlow(false)

    // Tariff plans loaded from the backend.
    private val _mailPlans = MutableStateFlow<List<MailPlan>>(emptyList())

    /** Admin: drop a package from the server bypass list. */
    fun removeBypassPackage(packageName: String) {
        val key = _key.value
        val name = packageName.trim()
        // A blank key or name, or an admin request already in flight, makes this a silent no-op.
        if (key.isBlank() || name.isBlank() || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                val base = _baseUrl.value
                val msg = ApiClient.adminBypassRemove(key, base, name)
                emit(msg)
                // The lists reload only after the removal call returns. If the removal throws,
                // they are skipped, and the error is shown instead.
                loadAdminBypass()
                loadRouting(true)
            } catch (e: Exception) {
                emit(e.message?.takeIf { m -> m.isNotBlank() } ?: "Не удалось удалить приложение")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    fun grantAdmin(phone: String) {
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        val target = phone.trim()
        // This length check counts the trimmed text, spaces and signs included, not just its
        // digits.
        if (target.length < 10) {
            emit("Введите телефон клиента")
            return
        }
        viewModelScope.launch {
            try {
                emit(ApiClient.adminGrant(currentKey, _baseUrl.value, normalizePhone(target)))
            } catch (e: Exception) {
                emit(e.message.orEmpty())
            }
        }
    }

    internal fun startPush() {
        if (_key.value.isBlank() || !getPushEnabled()) return
        PushService.start(getApplication<Application>(), _key.value, _baseUrl.value)
    }

    fun requestTopUp(amountText: String) {
        // A comma is accepted as the decimal separator, so "150,50" parses as 150.5. Zero and
        // negative amounts are rejected.
        val amount = amountText.trim().replace(',', '.').toDoubleOrNull()
        if (amount == null || amount <= 0.0) {
            emit("Введите корректную сумму")
            return
        }
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        runRequest { ApiClient.requestTopUp(currentKey, _baseUrl.value, amount) }
    }

    fun requestRenew(planId: Int) {
        if (planId <= 0) {
            emit("Выберите тариф")
            return
        }
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        runRequest(true) { ApiClient.requestRenew(currentKey, _baseUrl.value, planId) }
    }

    /** Runs [block] unless another request is in flight, shows its message and optionally refreshes. */
    private fun runRequest(refreshAfter: Boolean = false, block: suspend () -> String) {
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
        if (digits.length == 11 && digits.startsWith("8")) {
            digits = "7" + digits.drop(1)
        }
        return digits
    }

    fun loadMailPlans() {
        viewModelScope.launch {
            // On failure the previous plan list is kept, and no message is shown.
            runCatching { ApiClient.mailPlansVpn(_baseUrl.value) }
                .onSuccess { plans -> _mailPlans.value = plans }
        }
    }

}
