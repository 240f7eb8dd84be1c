package com.velrafen.client

import android.content.Context
import java.util.UUID

/**
 * The app's stored settings: access key, server, phone, device id, admin mode, cached routing,
 * the mail session, push and auto-update switches. One SharedPreferences file, one key per value.
 */
class SettingsRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var accessKey: String
        get() = prefs.getString(KEY_ACCESS_KEY, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_ACCESS_KEY, value.trim()).apply()

    fun clearKey() {
        prefs.edit().remove(KEY_ACCESS_KEY).apply()
    }

    /** Stored in ApiClient's canonical form, so the value read back may differ from the one set. */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, null) ?: ApiClient.DEFAULT_BASE_URL
        set(value) = prefs.edit().putString(KEY_BASE_URL, ApiClient.canonicalBase(value)).apply()

    val phone: String get() = prefs.getString(KEY_PHONE, "").orEmpty()

    fun setPhone(value: String) {
        prefs.edit().putString(KEY_PHONE, value).apply()
    }

    /** Made once, on first use, and kept for the life of the install. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }

    val adminMode: Boolean get() = prefs.getBoolean(KEY_ADMIN_MODE, false)

    fun setAdminMode(value: Boolean) {
        prefs.edit().putBoolean(KEY_ADMIN_MODE, value).apply()
    }

    /** The last routing table's JSON text; "" when none was loaded. */
    val routingJson: String get() = prefs.getString(KEY_ROUTING_JSON, "").orEmpty()

    fun setRoutingJson(value: String) {
        prefs.edit().putString(KEY_ROUTING_JSON, value).apply()
    }

    val mailBaseUrl: String get() = prefs.getString(KEY_MAIL_BASE_URL, null) ?: DEFAULT_MAIL_BASE_URL

    fun setMailBaseUrl(value: String) {
        prefs.edit().putString(KEY_MAIL_BASE_URL, ApiClient.canonicalBase(value.ifBlank { DEFAULT_MAIL_BASE_URL })).apply()
    }

    val mailToken: String get() = prefs.getString(KEY_MAIL_TOKEN, "").orEmpty()

    fun setMailToken(value: String) {
        prefs.edit().putString(KEY_MAIL_TOKEN, value).apply()
    }

    fun setMailEmail(value: String) {
        prefs.edit().putString(KEY_MAIL_EMAIL, value).apply()
    }

    /** Forgets the mail session; the mail server's address stays. */
    fun clearMail() {
        prefs.edit().remove(KEY_MAIL_TOKEN).remove(KEY_MAIL_EMAIL).apply()
    }

    var pushEnabled: Boolean
        get() = prefs.getBoolean(KEY_PUSH_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_PUSH_ENABLED, value).apply()

    var autoUpdate: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPDATE, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_UPDATE, value).apply()

    fun setLastNotificationId(value: Long) {
        prefs.edit().putLong(KEY_LAST_NOTIFICATION_ID, value).apply()
    }

    companion object {
        private const val PREFS = "settings"
        /** The mail server the diagnostics check when none is set. */
        private const val DEFAULT_MAIL_BASE_URL = "https://courier.example"
        private const val KEY_ACCESS_KEY = "access_key"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_PHONE = "phone"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_ADMIN_MODE = "admin_mode"
        private const val KEY_ROUTING_JSON = "routing_json"
        private const val KEY_MAIL_BASE_URL = "mail_base_url"
        private const val KEY_MAIL_TOKEN = "mail_token"
        private const val KEY_MAIL_EMAIL = "mail_email"
        private const val KEY_PUSH_ENABLED = "push_enabled"
        private const val KEY_AUTO_UPDATE = "auto_update"
        private const val KEY_LAST_NOTIFICATION_ID = "last_notification_id"
    }
}
