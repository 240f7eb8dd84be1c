/*
 * Sends requests to the deployment center over HTTP and hands back each reply as a Result. Every
 * request except health goes through call: base turns the center address into a URL with a scheme
 * and port, keyParam appends the access key as a query parameter, and the blocking OkHttp call
 * runs on Dispatchers.IO. All methods share one OkHttpClient and its timeouts. Callers receive a
 * Result whose json is never null, even when the body is unreadable or the network fails.
 */
package com.velrafen.client.core

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP-клиент к cloud-deployer («центр»).
 *
 * Все методы — suspend, делают сетевой вызов в Dispatchers.IO и возвращают
 * разобранный JSON в Result (либо ok=false с ошибкой).
 * Если указан только IP/домен без порта — добавляем PORT.
 */
object DeployerClient {

    private const val TAG = "DeployerClient"
    /**
     * Appended by base when the center address gives no port.
     */
    private const val PORT = 8091
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Общий клиент. */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    // ---------- helpers ----------

    /** "host:port" или "host" → "https://host:port"; "http://" — только если указан явно. */
    internal fun base(center: String): String {
        // Trimming trailing slashes stops a double slash from forming when a path is appended.
        val raw = center.trim().trimEnd('/')
        val withScheme = if (raw.contains("://")) raw else "https://$raw"
        // разберём на authority, чтобы понять есть ли порт
        val afterScheme = withScheme.substringAfter("://")
        val authority = afterScheme.substringBefore('/')
        val hasPort = authority.count { it == ':' } > 0
        return if (hasPort) withScheme else "$withScheme:$PORT"
    }

    /** Ключ доступа как query-параметр. */
    internal fun keyParam(key: String): String = "key=${URLEncoder.encode(key, "UTF-8")}"

    private suspend fun call(
        center: String,
        key: String,
        path: String,
        body: JSONObject? = null
    ): Result = withContext(Dispatchers.IO) {
        // If the path already has a query string, the key is joined with "&"; otherwise it is
        // joined with "?". So "/api/status" becomes ".../api/status?key=...".
        val url = "${base(center)}$path" +
            (if (path.contains("?")) "&" else "?") + keyParam(key)

        val builder = Request.Builder().url(url)
        if (body != null) {
            // A request with a body is sent as a JSON POST; one without a body is sent as a GET.
            builder.post(body.toString().toRequestBody(jsonType))
        } else {
            builder.get()
        }

        try {
            http.newCall(builder.build()).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object, so the opt reads below never
                // throw.
                val parsed = try {
                    JSONObject(raw)
                } catch (e: Throwable) {
                    JSONObject()
                }
                // The server's "error" field takes priority; if it is missing, a non-2xx status
                // yields "HTTP <code>". ok needs a 2xx status, an "ok" field that is not false (a
                // missing field counts as true) and no error. For example, a 200 reply of
                // {"ok":false} gives ok=false with a null error.
                val err = parsed.optString("error", "").ifBlank { null }
                    ?: if (!resp.isSuccessful) "HTTP ${resp.code}" else null
                Result(
                    ok = resp.isSuccessful && parsed.optBoolean("ok", true) && err == null,
                    json = parsed,
                    error = err
                )
            }
        } catch (e: Exception) {
            // A connection or read failure is logged, and its message, or a fixed Russian text,
            // becomes the error.
            Log.e(TAG, "call $path failed", e)
            Result(ok = false, json = JSONObject(), error = e.message ?: "Нет связи с центром")
        }
    }

    // ---------- методы ----------

    suspend fun status(center: String, key: String): Result =
        call(center, key, "/api/status")

    /**
     * This builds its own request instead of using call. It POSTs an empty JSON object, ok depends
     * only on the HTTP status, the body's "ok" field is ignored and failures are not logged.
     */
    suspend fun health(center: String, key: String): Result {
        val url = "${base(center)}/api/health/check?${keyParam(key)}"
        return withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url)
                .post("{}".toRequestBody(jsonType))
                .build()
            try {
                http.newCall(request).execute().use { resp ->
                    val parsed = try {
                        JSONObject(resp.body?.string().orEmpty())
                    } catch (e: Throwable) {
                        JSONObject()
                    }
                    Result(
                        ok = resp.isSuccessful,
                        json = parsed,
                        error = parsed.optString("error").ifBlank { null }
                    )
                }
            } catch (e: Exception) {
                Result(ok = false, json = JSONObject(), error = e.message ?: "Нет связи с центром")
            }
        }
    }

    /** Тянем манифест центра. */
    suspend fun manifest(center: String, key: String): Result =
        call(center, key, "/manifest.json")

    suspend fun deploy(
        center: String,
        key: String,
        ip: String,
        project: String,
        dryRun: Boolean,
        confirm: Boolean
    ): Result {
        val body = JSONObject().apply {
            put("ip", ip)
            put("project", project)
            // Project "pm" uses restore mode with fallback project "shroud". Any other project
            // uses fresh mode with fallback project "pm".
            put("mode", if (project == "pm") "restore" else "fresh")
            put("dns", "auto")
            put("dry_run", dryRun)
            put("confirm", confirm)
            put("sign", true)
            if (project == "pm") {
                put("fallback_ip", "203.0.113.20")
                put("fallback_project", "shroud")
            } else {
                put("fallback_ip", "203.0.113.10")
                put("fallback_project", "pm")
            }
        }
        return call(center, key, "/api/deploy", body)
    }

    /**
     * Posts the target with the same dry_run and confirm flags that deploy sends.
     */
    suspend fun switch(center: String, key: String, target: String, dryRun: Boolean, confirm: Boolean): Result {
        val body = JSONObject().apply {
            put("target", target)
            put("dry_run", dryRun)
            put("confirm", confirm)
        }
        return call(center, key, "/api/switch", body)
    }

    /**
     * The job id is placed directly into the path.
     */
    suspend fun job(center: String, key: String, jobId: String): Result =
        call(center, key, "/api/job/$jobId")

    suspend fun credentials(center: String, key: String): Result =
        call(center, key, "/api/credentials")

    /** Завёрнутый ответ: ok + распарсенный json + опциональная ошибка. */
    data class Result(
        val ok: Boolean,
        val json: JSONObject,
        val error: String? = null
    )
}
