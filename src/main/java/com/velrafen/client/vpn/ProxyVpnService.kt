package com.velrafen.client.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.velrafen.client.R
import com.velrafen.client.VpnState
import com.velrafen.client.core.V2RayController
import com.velrafen.stub.StandInTun
import java.net.InetAddress

/**
 * The VLESS tunnel: an IPv4 TUN handed to the Xray core. START_VPN comes through
 * startForegroundService, STOP_VPN through a plain startService (possibly when nothing runs).
 */
class ProxyVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager()?.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent)
            ACTION_STOP -> stopVpn()
            else -> stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        val serverName = intent.getStringExtra(EXTRA_SERVER_NAME).orEmpty()
        // Entered at once, before any work, as startForegroundService requires, error path included.
        startForeground(NOTIFICATION_ID, notification("Подключение… $serverName"))
        closeTunnel()
        try {
            val config = intent.getStringExtra(EXTRA_CONFIG)
            require(!config.isNullOrBlank()) { "нет конфигурации" }
            V2RayController.init(this)
            // IPv4 only; numeric literals, so InetAddress.getByName does no lookup.
            val builder = Builder()
                .setSession(serverName.ifBlank { getString(R.string.app_name) })
                .setMtu(MTU)
                .addAddress(InetAddress.getByName(TUN_ADDRESS), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName(DNS_SERVER))
            // The app's own sockets (the core's included) bypass the tunnel; so do the bypassed apps.
            (intent.getStringArrayListExtra(EXTRA_BYPASS).orEmpty() + packageName).distinct().forEach { pkg ->
                runCatching { builder.addDisallowedApplication(pkg) }
                    .onFailure { Log.w(TAG, "not bypassed: $pkg", it) }
            }
            val fd = StandInTun.establish(builder) ?: error("нет разрешения на VPN")
            tun = fd
            V2RayController.start(config, fd.fd)
            VpnState.setConnected(serverName, intent.getStringExtra(EXTRA_ACCESS_KEY))
            notificationManager()?.notify(NOTIFICATION_ID, notification("Подключено · $serverName"))
        } catch (error: Exception) {
            Log.e(TAG, "VPN start failed", error)
            closeTunnel()
            VpnState.setError("Не удалось запустить VPN: ${error.message.orEmpty()}")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stopVpn() {
        closeTunnel()
        VpnState.setDisconnected()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTunnel() {
        runCatching { V2RayController.stop() }.onFailure { Log.w(TAG, "core stop failed", it) }
        runCatching { tun?.close() }
        tun = null
    }

    override fun onRevoke() {
        stopVpn()
    }

    override fun onDestroy() {
        closeTunnel()
        super.onDestroy()
    }

    private fun notificationManager(): NotificationManager? = getSystemService(NotificationManager::class.java)

    private fun notification(text: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val ACTION_START = "com.velrafen.client.action.START_VPN"
        private const val ACTION_STOP = "com.velrafen.client.action.STOP_VPN"
        private const val EXTRA_CONFIG = "config_json"
        private const val EXTRA_SERVER_NAME = "server_name"
        private const val EXTRA_BYPASS = "bypass_packages"
        private const val EXTRA_ACCESS_KEY = "access_key"
        private const val TAG = "ProxyVpnService"
        private const val CHANNEL = "pm_vpn"
        private const val NOTIFICATION_ID = 1001
        private const val MTU = 1500
        private const val TUN_ADDRESS = "10.10.0.1"
        private const val DNS_SERVER = "1.1.1.1"
    }
}
