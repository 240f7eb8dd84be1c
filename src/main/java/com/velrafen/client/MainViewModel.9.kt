package com.velrafen.client

import android.app.Application
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var _key: MutableStateFlow<String>
    private lateinit var _baseUrl: MutableStateFlow<String>
    private lateinit var _adminMode: MutableStateFlow<Boolean>
    private lateinit var _adminBusy: MutableStateFlow<Boolean>
    private lateinit var _marketingBusy: MutableStateFlow<Boolean>
    private lateinit var _adminMarketing: MutableStateFlow<MarketingAdmin?>

    private lateinit var error: StateFlow<String?>

    // ─── Marketing & Admin API Fetchers ───
    fun claimAdReward(provider: String) {
        val currentKey = _key.value
        if (currentKey.isBlank() || _marketingBusy.value) return
        
        _marketingBusy.value = true
        viewModelScope.launch {
            try {
                val now = System.currentTimeMillis()
                val rewardId = "manual-${now}-${(1000..9999).random()}"
                val deviceId = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
                val msg = ApiClient.claimAdReward(currentKey, _baseUrl.value, provider, rewardId, deviceId)
                emit(msg)
                refresh()
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось начислить награду")
            } finally {
                _marketingBusy.value = false
            }
        }
    }

    fun loadAdminMarketing() {
        if (!_adminMode.value) return
        val currentKey = _key.value
        if (currentKey.isBlank()) return
        viewModelScope.launch {
            try {
                _adminMarketing.value = ApiClient.adminMarketing(currentKey, _baseUrl.value)
            } catch (e: Exception) {
                e.message?.takeIf { it.isNotBlank() }?.let { emit(it) }
            }
        }
    }

    fun saveAdminMarketing(payload: JSONObject) {
        val currentKey = _key.value
        if (currentKey.isBlank() || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                _adminMarketing.value = ApiClient.adminMarketingSave(currentKey, _baseUrl.value, payload)
                emit("Маркетинг сохранён")
                refresh()
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить настройки")
            } finally {
                _adminBusy.value = false
            }
        }
    }

    fun createPromo(code: String, amount: Double, maxUses: Int, days: Int) {
        val currentKey = _key.value
        if (currentKey.isBlank() || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                _adminMarketing.value = ApiClient.adminPromoCreate(currentKey, _baseUrl.value, code, amount, maxUses, days)
            } catch (e: Exception) {
                e.message?.takeIf { it.isNotBlank() }?.let { emit(it) }
            } finally {
                _adminBusy.value = false
            }
        }
    }

    fun setPromo(id: Int, enabled: Boolean) {
        val currentKey = _key.value
        if (currentKey.isBlank() || id <= 0 || _adminBusy.value) return
        _adminBusy.value = true
        viewModelScope.launch {
            try {
                _adminMarketing.value = ApiClient.adminPromoSet(currentKey, _baseUrl.value, id, enabled)
            } catch (e: Exception) {
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось изменить промокод")
            } finally {
                _adminBusy.value = false
            }
        }
    }

}
