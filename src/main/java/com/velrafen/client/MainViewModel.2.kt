package com.velrafen.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    fun sendSupport(currentKey: String, body: String) {
        // Set before the launch, so the flag is already true when this returns. The finally block
        // clears it whether the call succeeds or fails.
        _supportBusy.value = true
        viewModelScope.launch {
            try {
                ApiClient.sendSupport(currentKey, _baseUrl.value, body)
                // Runs only after the send returns without throwing. A failure skips the reload
                // and goes to the catch.
                loadSupport()
            } catch (e: Exception) {
                // A null or blank exception message falls back to the fixed text, so the notice is
                // never empty.
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось отправить сообщение")
            } finally {
                _supportBusy.value = false
            }
        }
    }


    fun requestRenew(currentKey: String, planId: Int) {
        runRequest {
            ApiClient.postRequest(currentKey, _baseUrl.value, "renew", planId = planId)
        }
    }

    fun requestTopUp(currentKey: String, amount: Double?) {
        runRequest {
            ApiClient.postRequest(currentKey, _baseUrl.value, "topup", amount)
        }
    }



    fun saveCctvService(
        currentKey: String,
        id: Int,
        extKey: String,
        clientName: String,
        clientContact: String,
        camerasLimit: Int,
        archiveDays: Int,
        price: Double,
        status: String,
        cctvUsername: String,
        note: String
    ) {
        viewModelScope.launch {
            try {
                // String fields are trimmed before sending. Numeric fields pass through unchanged.
                ApiClient.adminCctvServiceUpsert(
                    currentKey,
                    _baseUrl.value,
                    id,
                    extKey.trim(),
                    clientName.trim(),
                    clientContact.trim(),
                    camerasLimit,
                    archiveDays,
                    price,
                    status.trim(),
                    cctvUsername.trim(),
                    note.trim()
                )
                emit("CCTV услуга сохранена")
                loadCctvAdmin()
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить CCTV услугу")
            } finally {
                _cctvBusy.value = false
            }
        }
    }
    fun toggleClientApp(currentKey: String, pkg: String, enabled: Boolean, label: String) {
        _appsBusy.value = true
        viewModelScope.launch {
            try {
                val (message, suggested) = ApiClient.toggleClientApp(currentKey, _baseUrl.value, pkg, enabled, label)
                // When the server reports suggested, a sentence about the administrator is
                // appended to its message.
                val msg = if (suggested) {
                    "$message. Предложение отправлено администратору"
                } else {
                    message
                }
                emit(msg)
                // Both reloads run only after the toggle succeeds and its message has been
                // emitted.
                loadClientApps()
                loadRouting(true)
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить приложение")
            } finally {
                _appsBusy.value = false
            }
        }
    }
}
