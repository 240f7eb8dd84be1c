/*
 * Runs a foreground Android service that holds a WebSocket open to the app server and turns
 * incoming "push" messages into high-priority notifications. The companion start and stop
 * functions send intents. onStartCommand takes the key and base URL from the intent, or falls back
 * to stored settings, then posts the ongoing service notification and calls connect. Listener
 * callbacks hop to the main-thread handler, where failures move to the next candidate host and
 * scheduleReconnect retries with a growing delay. The stopping flag, set by a 4xx failure or
 * onDestroy, ends all further reconnects for this instance.
 */
package com.velrafen.client.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.velrafen.client.ApiClient
import com.velrafen.client.MainActivity
import com.velrafen.client.R
import com.velrafen.client.SettingsRepository
import java.net.URLEncoder
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class PushService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val repository by lazy { SettingsRepository(this) }
    private var socket: WebSocket? = null
    private var key = ""
    private var baseUrl = ""
    /**
     * Once true, connect and scheduleReconnect return at once; nothing in this class sets it back
     * to false.
     */
    private var stopping = false
    /**
     * Counts reconnects scheduled since the last successful open; it drives the backoff delay and
     * is reset in onOpen.
     */
    private var attempts = 0
    /**
     * Used modulo the number of candidate bases, so it keeps growing past the list size without
     * harm to the index.
     */
    private var hostIndex = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Extras take priority over stored settings; a missing or blank extra, or the null intent
        // of a sticky restart, falls back to the repository.
        key = intent?.getStringExtra(EXTRA_KEY).orEmpty().ifBlank { repository.accessKey }
        baseUrl = intent?.getStringExtra(EXTRA_BASE).orEmpty().ifBlank { repository.baseUrl }
        if (key.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Each start command re-posts the foreground notification and reconnects, cancelling any
        // socket already open.
        startForeground(SERVICE_NOTIFICATION_ID, serviceNotification("Уведомления подключены"))
        connect()
        // Sticky restarts arrive with a null intent, which the fallbacks above handle.
        return START_STICKY
    }

    private fun connect() {
        if (stopping || key.isBlank()) return
        // Only one socket is live at a time; the cancelled one's failure callback is ignored by
        // the identity checks below.
        socket?.cancel()
        // Rotate through candidate hosts; hostIndex advances on each failure.
        val bases = ApiClient.candidateBases(baseUrl)
        // For example, with three candidate bases and hostIndex 4, the base at index 4 % 3 = 1 is
        // used.
        val base = ApiClient.canonicalBase(bases[hostIndex % bases.size])
        val host = base.substringAfter("://").substringBefore("/")
        val wsBase = base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        // Key and device id are URL-encoded, so reserved characters cannot break the query string.
        val url = wsBase + "/ws/app?key=" + encode(key) + "&device_id=" + encode(repository.deviceId)
        val request = Request.Builder()
            .url(url)
            .header("X-PM-Server", host)
            .build()
        socket = ApiClient.client.newWebSocket(request, object : WebSocketListener() {
            // OkHttp calls back on its own threads. The callbacks below post to the main thread,
            // where connect() runs, so attempts, hostIndex and socket change on one thread only.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                handler.post {
                    if (webSocket !== socket) return@post
                    attempts = 0
                    updateServiceNotification("Уведомления подключены")
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Unlike the other callbacks, this runs on OkHttp's thread and touches only the
                // repository and the notification manager.
                if (text == "pong") return
                // The return inside this inline lambda leaves onMessage for non-push types, and
                // runCatching drops malformed JSON silently.
                runCatching {
                    val data = JSONObject(text)
                    if (data.optString("type") != "push") return
                    val title = data.optString("title").ifBlank { getString(R.string.app_name) }
                    val body = data.optString("body")
                    // An absent id reads as 0, and only positive ids are stored as the last seen
                    // notification.
                    val id = data.optLong("id", 0L)
                    val payload = data.optJSONObject("data")
                    val kind = payload?.optString("kind").orEmpty()
                    // A missing payload or field gives 0, which showMessage treats as no client to
                    // open.
                    val clientId = payload?.optInt("client_id", 0) ?: 0
                    if (id > 0L) repository.setLastNotificationId(id)
                    showMessage(title, body, id, kind, clientId)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post {
                    // A socket that connect() has replaced fails as it is cancelled; that failure
                    // must not schedule a reconnect, which would cancel the new socket in turn.
                    if (webSocket !== socket) return@post
                    // Client errors (e.g. a rejected key) stop the service instead of retrying.
                    if (response?.code in 400..499) {
                        stopping = true
                        stopSelf()
                        return@post
                    }
                    // Network-level failures try the next candidate host, while onClosed retries
                    // the same host.
                    hostIndex += 1
                    scheduleReconnect()
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handler.post { if (webSocket === socket) scheduleReconnect() }
            }
        })
    }

    private val reconnect = Runnable { connect() }

    private fun scheduleReconnect() {
        if (stopping) return
        // Dropping any pending runnable keeps at most one reconnect queued.
        handler.removeCallbacks(reconnect)
        // Linear backoff in 5 s steps, capped at one minute.
        val delay = minOf(60_000L, 5_000L * (attempts + 1))
        attempts += 1
        handler.postDelayed(reconnect, delay)
    }

    private fun createChannels() {
        // Channels only exist from API 26; on older versions the builders' channel ids have no
        // effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                SERVICE_CHANNEL,
                "Служба уведомлений",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                MESSAGE_CHANNEL,
                "Сообщения",
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    private fun serviceNotification(text: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 is kept apart from message intents, whose request codes start at 1.
        val pending = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, SERVICE_CHANNEL)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentIntent(pending)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateServiceNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.notify(SERVICE_NOTIFICATION_ID, serviceNotification(text))
    }

    private fun showMessage(title: String, body: String, id: Long, kind: String, clientId: Int) {
        // For id 12345 this gives request code 346 and notification id 2345; an id of 0 gives 1
        // and 2000. Ids that differ by a multiple of 1000 share both values, so the later message
        // replaces the earlier one.
        val requestCode = (id % 1000L).toInt() + 1
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (kind.isNotBlank()) putExtra("pm_open", kind)
            if (clientId > 0) putExtra("pm_client_id", clientId)
        }
        val pending = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, MESSAGE_CHANNEL)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.notify((id % 1000L).toInt() + 2000, notification)
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    override fun onDestroy() {
        // removeCallbacksAndMessages drops queued reconnects and posted listener work, so nothing
        // runs connect after teardown.
        stopping = true
        handler.removeCallbacksAndMessages(null)
        // Code 1000 is a normal closure; the resulting onClosed is ignored because socket is
        // cleared next.
        runCatching { socket?.close(1000, "stop") }
        socket = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.velrafen.client.push.START"
        const val ACTION_STOP = "com.velrafen.client.push.STOP"
        private const val SERVICE_CHANNEL = "pm_push_service"
        private const val MESSAGE_CHANNEL = "pm_push_messages"
        private const val SERVICE_NOTIFICATION_ID = 1002
        const val EXTRA_KEY = "key"
        const val EXTRA_BASE = "base"

        fun start(context: Context, key: String, baseUrl: String) {
            // A blank key never starts the service, matching the check in onStartCommand.
            if (key.isBlank()) return
            val intent = Intent(context, PushService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_KEY, key)
                .putExtra(EXTRA_BASE, baseUrl)
            // Any exception thrown by the start call is swallowed, so callers get no signal that
            // the service failed to start.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        }

        fun stop(context: Context) {
            runCatching {
                // Stops through stopService rather than an ACTION_STOP intent, which
                // onStartCommand also accepts.
                context.stopService(Intent(context, PushService::class.java))
            }
        }
    }
}
