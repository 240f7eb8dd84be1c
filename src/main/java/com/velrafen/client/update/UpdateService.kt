/*
 * Runs a foreground service that downloads an update APK, resumes partial files with HTTP Range,
 * checks the size and SHA-256, then hands the file to UpdateManager to publish in Downloads.
 * start() sends ACTION_START. onStartCommand then goes foreground, clears old result
 * notifications, skips the download if a matching APK is already saved, and launches download() on
 * an IO scope once the previous job has finished. download() calls downloadWithResume(), verifies
 * the file, publishes it and reports through UpdateState and notifications. Its finally block
 * marks the work finished and stops the service. lastJob is shared across service instances, and
 * the finished flag coordinates the download coroutine with the cancel path and onDestroy.
 */
package com.velrafen.client.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.velrafen.client.ApiClient
import com.velrafen.client.ApiException
import com.velrafen.client.AppInfo
import com.velrafen.client.MainActivity
import com.velrafen.client.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * An instance runs at most one active download job, and a start request that arrives while that
 * job is active is ignored.
 */
class UpdateService : Service() {

    companion object {
        const val ACTION_START = "com.velrafen.client.update.START"
        const val ACTION_CANCEL = "com.velrafen.client.update.CANCEL"
        /**
         * The progress notification uses NOTIFICATION_ID, the foreground ID. Results use DONE_ID
         * and ERROR_ID, so stopForeground(STOP_FOREGROUND_REMOVE) removes only the progress
         * notification and leaves the result visible.
         */
        private const val NOTIFICATION_ID = 1003
        private const val CHANNEL = "pm_updates"
        private const val DONE_ID = 1004
        private const val ERROR_ID = 1005
        // Последняя загрузка любого экземпляра сервиса. Отменённая может ещё ждать в чтении и,
        // проснувшись, удалит общий .part, поэтому новая загрузка сначала дожидается её.
        private var lastJob: Job? = null

        /** Запустить скачивание (идемпотентно). */
        fun start(context: Context, baseUrl: String, info: AppInfo): Boolean {
            // These extra keys must match the ones read in onStartCommand.
            val intent = Intent(context, UpdateService::class.java)
                .setAction(ACTION_START)
                .putExtra("url", ApiClient.apkUrl(baseUrl))
                .putExtra("version", info.version)
                .putExtra("code", info.versionCode)
                .putExtra("size", info.size)
                .putExtra("sha256", info.sha256)
            // If startForegroundService throws for any reason, the caller gets false instead of a
            // crash.
            return runCatching {
                ContextCompat.startForegroundService(context, intent)
                true
            }.getOrDefault(false)
        }

        /** Отменить скачивание. */
        fun cancel(context: Context) {
            // Cancellation is sent as an ordinary start command carrying ACTION_CANCEL, and any
            // failure to deliver it is swallowed.
            runCatching {
                context.startService(
                    Intent(context, UpdateService::class.java).setAction(ACTION_CANCEL)
                )
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.IO suits the
     * blocking network and file calls made inside download().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    // Версия, которая в данный момент качается: нужна, чтобы корректно
    // поставить fail в UpdateState для UI.
    private var currentVersion = ""
    // true — фоновая загрузка завершена корректно (успех / ошибка / отмена);
    // не писать «прервана» в UpdateState. См. finally ниже.
    private var finished = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // finished is set before cancelling, so onDestroy does not replace "cancelled" with
        // "interrupted". The cancelled coroutine goes through the CancellationException branch,
        // which deletes the .part file and never calls notifyError.
        if (intent?.action == ACTION_CANCEL) {
            finished = true
            job?.cancel()
            UpdateState.fail(currentVersion, "Загрузка отменена")
            stopSelf()
            return START_NOT_STICKY
        }
        // A null intent or any action other than START stops the service without doing any work.
        if (intent == null || intent.action != ACTION_START) {
            stopSelf()
            return START_NOT_STICKY
        }
        val url = intent.getStringExtra("url").orEmpty()
        val version = intent.getStringExtra("version").orEmpty()
        // A missing code or size defaults to 0. A size of 0 turns off the length check and the
        // expected-size fallback for the progress total.
        val code = intent.getLongExtra("code", 0L)
        val size = intent.getLongExtra("size", 0L)
        val sha256 = intent.getStringExtra("sha256").orEmpty()
        if (url.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        currentVersion = version
        finished = false
        // Идемпотентность: уже идёт — не стартуем повторно.
        if (job?.isActive == true) return START_REDELIVER_INTENT

        // ОБЯЗАТЕЛЬНО как foreground СРАЗУ.
        startForeground(notification(version, 0, 0, "Подготовка…"))
        // Страховка: убираем старые «Скачано»/ошибка от прошлой попытки,
        // чтобы свежая загрузка не оставила их висеть рядом.
        runCatching {
            // Both result notifications from an earlier attempt are cancelled by ID. Failures here
            // are ignored.
            getSystemService(NotificationManager::class.java)?.cancel(DONE_ID)
            getSystemService(NotificationManager::class.java)?.cancel(ERROR_ID)
        }
        // UpdateState.start runs before the saved-copy check, so even an immediate finish passes
        // through the started state.
        UpdateState.start(version)

        // Уже скачано и готово — сразу в UI.
        val saved = UpdateManager.saved(this)
        // Only versionCode is compared, and a saved copy with the same code is reported as ready
        // without hashing it again.
        if (saved != null && saved.versionCode == code) {
            UpdateState.finish(version)
            stopSelf()
            return START_NOT_STICKY
        }

        // previous must be read before lastJob is replaced. The new coroutine joins it first,
        // because both jobs use the same .part path when the code matches. For example, if the
        // user cancels and restarts version 42, the old job may still be blocked in read(). When
        // it wakes, it would delete pm-42.apk.part while the new job is writing to it.
        val previous = lastJob
        job = scope.launch {
            previous?.join()
            download(url, version, code, size, sha256)
        }
        lastJob = job
        // If the process is killed, the intent is redelivered. The .part file is not deleted on a
        // kill, so the retry resumes from its length.
        return START_REDELIVER_INTENT
    }

    private suspend fun download(url: String, version: String, code: Long, size: Long, sha256: String) {
        var tmp: File? = null
        try {
            // The partial file is named after versionCode, so a resume only continues bytes from
            // the same build.
            val dir = File(cacheDir, "updates").apply { mkdirs() }
            val part = File(dir, "pm-$code.apk.part")
            // tmp is assigned only after the path is known, so the catch blocks delete nothing if
            // the earlier steps fail.
            tmp = part
            downloadWithResume(url, part, size, version)
            // A result under 1024 bytes is rejected as broken regardless of the expected size.
            if (part.length() < 1024) throw ApiException("Скачанный APK повреждён")
            if (size > 0 && part.length() != size) throw ApiException("Размер APK не совпадает с ожидаемым")
            // The expected hash is trimmed and lowercased, then compared by exact string equality
            // with UpdateManager.sha256. An empty hash skips the check.
            val expected = sha256.trim().lowercase()
            if (expected.isNotEmpty()) {
                val actual = UpdateManager.sha256(part)
                if (actual != expected) throw ApiException("Контрольная сумма APK не совпала")
            }
            // Сначала удаляем ПРОШЛУЮ скачанную версию.
            UpdateManager.clearSaved(this)
            // Публикуем APK в «Загрузки», затем убираем приватный .part.
            val fileName = UpdateManager.fileName(version)
            // The new APK is published and recorded before the private .part is deleted. If
            // publishing throws, the generic catch deletes the .part instead.
            val published = UpdateManager.publishToDownloads(this, part, version, code, expected, fileName)
            UpdateManager.save(this, published)
            // Временный .part больше не нужен — файл уже в «Загрузках».
            part.delete()
            UpdateState.finish(version)
            notifyDone(version)
        } catch (e: CancellationException) {
            tmp?.delete()
            throw e
        } catch (e: Exception) {
            // Чистим временный файл — следующая загрузка стартует с нуля.
            tmp?.delete()
            // A null or blank exception message falls back to a generic text for both UpdateState
            // and the notification.
            val msg = e.message?.takeIf { it.isNotBlank() } ?: "Не удалось скачать обновление"
            UpdateState.fail(version, msg)
            notifyError(version, msg)
        } finally {
            // This runs after success, failure and cancellation alike. The progress notification
            // is removed, while any done or error notification stays.
            finished = true
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Докачка с HTTP Range. expectedSize — полный размер, используется,
     * если сервер не сообщил длину ответа. При 416 — одна попытка с нуля.
     */
    @Throws(ApiException::class, IOException::class)
    private suspend fun downloadWithResume(url: String, tmp: File, expectedSize: Long, version: String) {
        // The loop body runs at most twice. The second pass happens only after a 416 on a
        // non-empty file, which is deleted so the retry starts at 0.
        var attempt = 0
        do {
            val have = if (tmp.exists()) tmp.length() else 0L
            val request = Request.Builder()
                .url(url)
                .apply { if (have > 0) header("Range", "bytes=$have-") }
                .build()
            // use closes the response on every path, including the early return@use.
            ApiClient.downloadClient.newCall(request).execute().use { resp ->
                if (resp.code == 416 && have > 0) {
                    // Диапазон не принят — удаляем и качаем с нуля.
                    tmp.delete()
                    // This exits only the use lambda. Control falls through to the while condition
                    // for the single retry.
                    return@use
                }
                // Any other non-2xx code, including a 416 with no local bytes, ends the download
                // with an HTTP error.
                if (!resp.isSuccessful) throw ApiException("HTTP ${resp.code}")

                // 206 = продолжение с have; 200 = сервер дал целиком
                // (Range не поддержан). Пересчитываем total и offset.
                val append = resp.code == 206 && have > 0
                val offset = if (append) have else 0L
                val body = resp.body ?: throw ApiException("Пустой ответ сервера")
                // contentLength() is -1 when the server sends no length.
                val serverLen = body.contentLength() // для 206 = остаток
                // With 3 MB local and a 206 reporting 7 MB, total is 10 MB. A 200 reporting 10 MB
                // gives 10 MB directly. With no server length, expectedSize is used, and 0 means
                // the total is unknown.
                val total = when {
                    resp.code == 206 && serverLen > 0 -> offset + serverLen
                    serverLen > 0 -> serverLen
                    expectedSize > 0 -> expectedSize
                    else -> 0L
                }

                FileOutputStream(tmp, append).use { out ->
                    body.byteStream().use { inp ->
                        val buf = ByteArray(64 * 1024)
                        // done starts at offset, so progress includes the bytes already on disk.
                        var done = offset
                        var lastNotified = 0L
                        // Перед каждым чтением проверяем отмену корутины.
                        while (true) {
                            // Cancellation is checked only between reads. A read that blocks
                            // delays the CancellationException until it returns.
                            coroutineContext.ensureActive()
                            val n = inp.read(buf)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            done += n
                            // With 64 KiB reads, an update is pushed about every 4 reads, plus
                            // once when done reaches a known total.
                            if (done - lastNotified >= 256 * 1024 || (total > 0 && done >= total)) {
                                lastNotified = done
                                UpdateState.update(done, total, version)
                                notifyProgress(version, done, total)
                            }
                        }
                    }
                }
                // A completed body ends the function. There is no retry after a successful
                // response.
                return
            }
        } while (++attempt <= 1)
        // This is reached only if both passes hit 416 with a non-empty file, which can happen only
        // when the delete did not empty it.
        throw ApiException("Сервер не поддерживает докачку")
    }

    private fun createChannel() {
        // Notification channels exist only from Android O, and the channel is created at LOW
        // importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "Обновления", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * The foreground start and every progress update post to NOTIFICATION_ID, so each update
     * replaces the same ongoing notification.
     */
    private fun notification(version: String, done: Long, total: Long, text: String): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Request code 1 keeps the cancel PendingIntent distinct, and tapping it delivers
        // ACTION_CANCEL to onStartCommand.
        val cancelIntent = PendingIntent.getService(
            this, 1, Intent(this, UpdateService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // For 5 MB done of 20 MB, percent is 25. A total of 0 or less shows an indeterminate bar.
        val percent = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else 0
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Обновление Proxy Manager ${version.ifBlank { "" }}".trim())
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(100, percent, total <= 0)
            .addAction(R.drawable.ic_stat_vpn, "Отмена", cancelIntent)
        // FOREGROUND_SERVICE_IMMEDIATE asks Android 12+ to show the notification without its usual
        // deferral.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    private fun notifyProgress(version: String, done: Long, total: Long) {
        val percent = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else 0
        // For 5 MB of 20 MB, the text reads "25% (5.0 из 20.0 МБ)". With an unknown total, only
        // the downloaded amount is shown.
        val text = if (total > 0) "Загрузка… $percent% (${mb(done)} из ${mb(total)} МБ)" else "Загрузка… ${mb(done)} МБ"
        // Notification failures are swallowed, so progress reporting cannot abort the download
        // loop.
        try {
            val mgr = getSystemService(NotificationManager::class.java) ?: return
            mgr.notify(NOTIFICATION_ID, notification(version, done, total, text))
        } catch (_: Throwable) { /* best-effort */ }
    }

    private fun notifyDone(version: String) {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The notification is auto-cancelled and posted under its own ID, so it outlives the
        // foreground notification removed in download's finally.
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Обновление ${version.ifBlank { "" }} скачано".trim())
            .setContentText("Файл в «Загрузках». Нажмите, чтобы установить.")
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        val notif = builder.build()
        try {
            val mgr = getSystemService(NotificationManager::class.java) ?: return
            mgr.notify(DONE_ID, notif)
        } catch (_: Throwable) { /* best-effort */ }
    }

    private fun notifyError(version: String, message: String) {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // BigTextStyle shows the whole error message when the notification is expanded.
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Не удалось скачать обновление ${version.ifBlank { "" }}".trim())
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        val notif = builder.build()
        try {
            val mgr = getSystemService(NotificationManager::class.java) ?: return
            mgr.notify(ERROR_ID, notif)
        } catch (_: Throwable) { /* best-effort */ }
    }

    /**
     * The default locale is used, so the decimal separator may be a comma.
     */
    private fun mb(bytes: Long): String =
        String.format(Locale.getDefault(), "%.1f", bytes / 1024.0 / 1024.0)

    private fun startForeground(notification: Notification) {
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The data sync type is passed only on Android Q and later, and 0 is used below
                // that.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else 0
        )
    }

    override fun onDestroy() {
        // Сервис уничтожается, хотя загрузка не завершена и не отменена явно —
        // иначе UpdateState завис бы в «идёт загрузка».
        if (!finished && job?.isActive == true) {
            UpdateState.fail(currentVersion, "Загрузка прервана")
        }
        // Cancelling the job sends the coroutine through its cancellation branch, which deletes
        // the .part file.
        job?.cancel()
        scope.cancel()
        super.onDestroy()
    }
}
