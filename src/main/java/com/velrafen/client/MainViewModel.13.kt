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
    private lateinit var error: StateFlow<String?>
    private lateinit var _adminMode: MutableStateFlow<Boolean>
    /** Общий индикатор работы любой админ-операции. */
    private lateinit var _adminBusy: MutableStateFlow<Boolean>

    // --- Admin: общая рассылка и чат с пользователями ---
    /** Кэш сообщений чата по id клиента. */
    private lateinit var _adminMessages: MutableStateFlow<Map<Int, List<SupportMessage>>>
    private lateinit var _adminThreadId: MutableStateFlow<Int>
    private lateinit var _adminFocusThread: MutableStateFlow<Int>

    // Рассылка от администратора.
    fun adminBroadcast(title: String, body: String) {
        val key = _key.value
        // Returns silently while another admin operation runs; only a blank body gets a message,
        // and the title may be empty.
        if (key.isBlank() || _adminBusy.value) return
        if (body.isBlank()) {
            emit("Введите текст рассылки")
            return
        }
        // Set before launching, so a second tap made before the coroutine starts is still
        // rejected.
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                emit(ApiClient.adminBroadcast(key, _baseUrl.value, title, body))
            } catch (error: Exception) {
                // A null or blank exception message falls back to the fixed text.
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось отправить рассылку")
            } finally {
                // Cleared in finally, so a failed request does not leave every admin action
                // blocked.
                _adminBusy.value = false
            }
        }
    }

    /** Открывает чат администратора с клиентом и подгружает сообщения
     *  новее последнего известного. */
    fun openAdminThread(clientId: Int) {
        val key = _key.value
        if (key.isBlank() || clientId <= 0) return
        _adminThreadId.value = clientId
        val known = _adminMessages.value[clientId]
        // 0 when nothing is cached yet for this client.
        val lastKnownId = known?.lastOrNull()?.id ?: 0L
        viewModelScope.launch { adminThreadOpen(key, clientId, lastKnownId) }
    }

    fun loadAdminSupport() {
        if (!_adminMode.value) return
        val key = _key.value
        if (key.isBlank()) return
        // При открытом чате подгружаем только сообщения новее последнего известного.
        val focused = _adminThreadId.value
        // A thread id of 0 means no chat is open, so sinceId stays 0.
        val sinceId = if (focused > 0) {
            _adminMessages.value[focused]?.lastOrNull()?.id ?: 0L
        } else 0L
        viewModelScope.launch { adminSupportLoad(focused, key, sinceId) }
    }

    fun focusAdminThread(clientId: Int) {
        // 0 is accepted; consumeAdminFocus also uses it as the cleared value.
        if (clientId < 0) return
        _adminFocusThread.value = clientId
    }

    fun consumeAdminFocus() {
        _adminFocusThread.value = 0
    }

    fun replyAdmin(clientId: Int, text: String) {
        val trimmed = text.trim()
        val key = _key.value
        if (trimmed.isBlank() || key.isBlank()) return
        if (_adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch { adminReply(key, clientId, trimmed) }
    }

    fun decideRouting(id: Int, mode: String) {
        val key = _key.value
        if (key.isBlank() || id <= 0) return
        viewModelScope.launch {
            try {
                val message = ApiClient.adminDecide(key, _baseUrl.value, id, mode)
                emit(message)
                // Both reloads run only after the decision was saved.
                loadAdmin()
                loadRouting(force = true)
            } catch (error: Exception) {
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить правило")
            }
        }
    }

    fun setBypassPackage(packageName: String, enabled: Boolean, label: String = "") {
        val key = _key.value
        // The trimmed name is the one sent, so "  pkg " and "pkg" mean the same package.
        val id = packageName.trim()
        if (key.isBlank() || id.isBlank()) return
        if (_adminBusy.value) return
        // All early returns come before this line, so busy is never set without the finally that
        // clears it.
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
}
