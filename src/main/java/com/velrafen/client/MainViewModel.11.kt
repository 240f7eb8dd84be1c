package com.velrafen.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val _key = MutableStateFlow("")
    internal val _baseUrl = MutableStateFlow("")
    internal val _adminMode = MutableStateFlow(false)

    private val _servicesBusy = MutableStateFlow(false)
    internal val _adminBusy = MutableStateFlow(false)

    private val _myServices = MutableStateFlow(MyServicesPayload())
    val myServices: StateFlow<MyServicesPayload> = _myServices

    internal val _adminServers = MutableStateFlow<ServersInfo?>(null)
    val adminServers: StateFlow<ServersInfo?> = _adminServers

    internal val _serversBusy = MutableStateFlow(false)

    private val _mailService = MutableStateFlow<MailServiceOverview?>(null)
    val mailService: StateFlow<MailServiceOverview?> = _mailService

    fun loadAdminServers() {
        // Without admin mode or a key, nothing is loaded and no message is shown.
        if (!_adminMode.value) return
        val k = _key.value
        if (k.isBlank()) return
        if (_serversBusy.value) return

        // Set before launching, so a second call made before the request finishes returns at the
        // busy check. The finally block clears it even when the request throws.
        _serversBusy.value = true
        viewModelScope.launch {
            try {
                _adminServers.value = ApiClient.adminServers(k, _baseUrl.value)
            } catch (e: Exception) {
                // A null or blank error message falls back to the fixed text.
                emit(e.message.orEmpty().ifBlank { "Не удалось проверить серверы" })
            } finally {
                _serversBusy.value = false
            }
        }
    }

    @Throws(ApiException::class)
    suspend fun adminMailSsoUrl(next: String = "/"): String {
        val k = _key.value
        // This method has to return a URL, so a missing key is reported by throwing instead of
        // returning quietly as the load methods do.
        if (k.isBlank()) throw ApiException("Ключ не найден")
        return ApiClient.adminMailSso(k, _baseUrl.value, next)
    }

    fun loadMailService() {
        if (!_adminMode.value) return
        val k = _key.value
        if (k.isBlank()) return

        viewModelScope.launch {
            mailServiceLoad(k, this@MainViewModel)
        }
    }

    fun loadCctvMe() {
        val k = _key.value
        if (k.isBlank()) return

        viewModelScope.launch {
            cctvMeLoad(k, this@MainViewModel)
        }
    }

    fun loadMyServices() {
        val k = _key.value
        if (k.isBlank()) return

        viewModelScope.launch {
            _servicesBusy.value = true
            runCatching { ApiClient.getMyServices(k, _baseUrl.value) }
                .onSuccess { _myServices.value = it }
                .onFailure { emit(it.message ?: "Не удалось загрузить услуги") }
            _servicesBusy.value = false
        }
    }

    fun requestService(code: String, comment: String = "") {
        val k = _key.value
        if (k.isBlank() || _servicesBusy.value) return

        viewModelScope.launch {
            _servicesBusy.value = true
            runCatching { ApiClient.requestService(k, _baseUrl.value, code, comment) }
                .onSuccess {
                    // The success value is the server's message, shown before both service lists
                    // are reloaded.
                    emit(it)
                    loadMyServices()
                    loadAdminServices()
                }
                .onFailure { emit(it.message ?: "Не удалось отправить запрос") }
            _servicesBusy.value = false
        }
    }

    fun loadAdminServices() {
        val k = _key.value
        if (k.isBlank()) return
        if (!_adminMode.value) return

        viewModelScope.launch {
            adminServicesLoad(k, this@MainViewModel)
        }
    }

    fun adminServiceAction(
        requestId: Int = 0,
        clientId: Int = 0,
        extKey: String = "",
        serviceCode: String,
        action: String,
        adminNote: String = "",
        months: Int = 1,
        price: Double? = null
    ) {
        val k = _key.value
        if (k.isBlank() || _adminBusy.value) return

        viewModelScope.launch {
            _adminBusy.value = true
            try {
                val body = JSONObject()
                    .put("request_id", requestId)
                    .put("client_id", clientId)
                    .put("ext_key", extKey)
                    .put("service_code", serviceCode)
                    .put("action", action)
                    .put("admin_note", adminNote)
                    .put("months", months)
                // The price field is left out entirely when no price is given, rather than sent as
                // null. The other fields are always sent, with their defaults (0, "" and 1 month)
                // when unset.
                if (price != null) body.put("price", price)

                val msg = ApiClient.adminServiceAction(k, _baseUrl.value, body)
                emit(msg)
                // The admin list, the user's own services and the admin data are reloaded only
                // after a successful action. A failure skips all three.
                loadAdminServices()
                loadMyServices()
                loadAdmin()
            } catch (e: Exception) {
                emit(e.message ?: "Не удалось выполнить действие")
            } finally {
                _adminBusy.value = false
            }
        }
    }

}
