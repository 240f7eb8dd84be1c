/*
 * Each START stops any earlier tunnel, builds a ShroudTunnel from the intent extras, and runs it
 * on its own thread. The tunnel field marks which tunnel is current. Status callbacks and the
 * thread's exit touch VpnState and the notification only while their tunnel is still current, so a
 * replaced tunnel cannot overwrite a newer one's status. STOP, revoke and destroy clear the field
 * before closing, which silences the old thread. Only a thread that is still current at exit
 * removes the foreground notification and stops the service.
 */
package com.velrafen.client.shroud

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.velrafen.client.R
import com.velrafen.client.VpnState
import com.velrafen.stub.StandInTun
import java.net.InetAddress

/**
 * Runs the Shroud fallback tunnel. START_SHROUD carries host, port (Int), sni, user, psk and spki as
 * GET /api/app/transport gives them: psk and spki are hex strings (psk is decoded to its bytes here).
 * STOP_SHROUD closes the tunnel.
 */
class ShroudVpnService : VpnService() {
    /**
     * Volatile because tunnel threads read it while the main thread replaces it.
     */
    @Volatile private var tunnel: ShroudTunnel? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Резервный VPN", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent)
            ACTION_STOP -> {
                stopTunnel()
                VpnState.setDisconnected()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // A null intent or unknown action does nothing. START_NOT_STICKY asks the system not to
        // restart the service after killing it.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        // Started with startForegroundService, so the foreground call comes first, on every path.
        startForeground(NOTIFICATION_ID, notification("Подключаем резервный канал…"))
        // Clearing the old tunnel first makes its callbacks and exit path see themselves as stale.
        stopTunnel()
        val host = intent.getStringExtra("host").orEmpty()
        // A missing port becomes 443. Missing string extras become empty and are passed on
        // unchecked.
        val port = intent.getIntExtra("port", 443)
        val sni = intent.getStringExtra("sni").orEmpty()
        val user = intent.getStringExtra("user").orEmpty()
        val spki = intent.getStringExtra("spki").orEmpty()
        // Odd-length or non-hex text makes unhex throw, which becomes null here and ends the start
        // with an error.
        val psk = runCatching { unhex(intent.getStringExtra("psk").orEmpty()) }.getOrNull()
        if (psk == null) {
            VpnState.setError("Резервный транспорт: ключ PSK не в hex")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // lateinit lets the onStatus lambda refer to the very tunnel it is passed to, for the
        // identity check.
        lateinit var t: ShroudTunnel
        t = ShroudTunnel(
            service = this,
            host = host,
            user = user,
            sni = sni,
            port = port,
            psk = psk,
            expectedSpki = spki,
            establish = { ip -> buildTun(ip) },
            onStatus = { status ->
                if (tunnel === t) {
                    // The tunnel's last status ("ПОДКЛЮЧЕНО · ip · …") comes once its bridge threads run.
                    if (status.startsWith("ПОДКЛЮЧЕНО")) {
                        // The access key is null because this transport is not started with one.
                        VpnState.setConnected(SERVER_NAME, null, status)
                    } else {
                        VpnState.setConnecting(status, SERVER_NAME)
                    }
                    notify(status)
                }
            },
        )
        // Set before the thread starts, so the first status callback already sees this tunnel as
        // current.
        tunnel = t
        Thread({
            try {
                t.run()
                // A normal return counts as a disconnect only if no newer start or stop has
                // replaced this tunnel.
                if (tunnel === t) VpnState.setDisconnected()
            } catch (e: Exception) {
                if (tunnel === t) VpnState.setError(e.message ?: e.toString())
            } finally {
                // Closes the socket and TUN even when run() returned after an early stop.
                t.close()
                if (tunnel === t) {
                    tunnel = null
                    // Only the current tunnel's thread tears down the service. A replaced one just
                    // closes itself.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }, "pm-shroud").start()
    }

    private fun buildTun(ip: String): ParcelFileDescriptor? {
        // All IPv4 traffic is routed into the TUN, with the server-assigned address as a /32.
        val builder = Builder()
            .setSession(SERVER_NAME)
            // Within ShroudTunnel's 2000-byte read buffer.
            .setMtu(MTU)
            .addAddress(InetAddress.getByName(ip), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName(DNS))
            // ShroudTunnel's TUN reader has no pause for empty reads.
            .setBlocking(true)
        return StandInTun.establish(builder)
    }

    private fun stopTunnel() {
        val t = tunnel ?: return
        tunnel = null
        // The field is cleared before close, so the run thread's finally block treats itself as
        // stale.
        t.close()
    }

    /**
     * Called when VPN permission is taken away, for example when another VPN app starts.
     */
    override fun onRevoke() {
        stopTunnel()
        VpnState.setDisconnected()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    private fun notification(text: String): Notification {
        // If the package has no launch intent, open is null and the notification has no tap
        // action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentIntent(open)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun notify(text: String) {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(text))
    }

    /**
     * Each pair of hex digits becomes one byte, so "0aFF" gives 0x0a, 0xff. The text is trimmed
     * first, and an odd length fails the require.
     */
    private fun unhex(s: String): ByteArray {
        val t = s.trim()
        require(t.length % 2 == 0)
        return ByteArray(t.length / 2) { i -> t.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }

    companion object {
        private const val ACTION_START = "com.velrafen.client.action.START_SHROUD"
        private const val ACTION_STOP = "com.velrafen.client.action.STOP_SHROUD"
        private const val CHANNEL = "pm_shroud"
        private const val NOTIFICATION_ID = 1006
        private const val SERVER_NAME = "Shroud"
        private const val MTU = 1500
        private const val DNS = "1.1.1.1"
    }
}
