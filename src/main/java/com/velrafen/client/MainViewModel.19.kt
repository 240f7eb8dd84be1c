package com.velrafen.client

import android.app.Application
import android.net.VpnService
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.lifecycle.AndroidViewModel
import com.velrafen.client.core.V2RayController
import com.velrafen.client.core.VlessParser
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = SettingsRepository(app)

    private val _state = MutableStateFlow<AppState?>(null)

    private val _baseUrl = MutableStateFlow("")
    private val _key = MutableStateFlow("")

    private val _mailBaseUrl = MutableStateFlow("")
    private val _mailToken = MutableStateFlow("")
    private val _mailProfile = MutableStateFlow<MailProfile?>(null)
    private val _mailDiag = MutableStateFlow("")

    private val _routing = MutableStateFlow<RoutingInfo?>(null)

    /**
     * Собирает диагностический отчёт.
     */
    suspend fun collectDiagnostics(): String = withContext(Dispatchers.IO) {
        // Runs entirely on Dispatchers.IO because it does blocking socket, DNS, HTTP and file
        // reads; the IP check alone waits at least 21 s.
        val app = getApplication<Application>()
        val sb = StringBuilder()
        // Null values are written as the literal "null", so a missing state is visible rather than
        // skipped.
        fun line(k: String, v: Any?) { sb.append(k).append(": ").append(v?.toString() ?: "null").append('\n') }
        sb.append("=== ProxyManager Diagnostics ===\n")
        line("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date()))
        line("app", "1.6.42 (62) ${app.packageName}")
        line("device", "${Build.MANUFACTURER} ${Build.MODEL} (sdk ${Build.VERSION.SDK_INT}, ${Build.VERSION.RELEASE})")
        line("abis", Build.SUPPORTED_ABIS.joinToString())
        line("base_url", _baseUrl.value)
        line("active_base", ApiClient.activeBaseUrl() ?: "(none)")
        line("key", if (_key.value.isBlank()) "none" else "${mask(_key.value)} (len=${_key.value.length})")
        line("device_id", mask(repository.deviceId))

        val vpn = VpnState.status.value
        // Wrapped so that a core failure shows up as null instead of aborting the report.
        val coreRunning = runCatching { V2RayController.isRunning() }.getOrNull()
        val socksOk = runCatching {
            // Reports true only if something accepts a connection on the local SOCKS port within
            // 800 ms; any failure gives false.
            Socket().use { s -> s.connect(InetSocketAddress("127.0.0.1", 10808), 800); true }
        }.getOrDefault(false)
        sb.append("\n--- VPN ---\n")
        line("connected", vpn.connected)
        line("connecting", vpn.connecting)
        line("message", vpn.message)
        line("server", vpn.serverName.ifBlank { "(none)" })
        line("last_error", VpnState.lastError.value.ifBlank { "none" })
        // VpnService.prepare returns null only when the VPN permission is already granted.
        line("vpn_permission", if (VpnService.prepare(app) == null) "granted" else "not_granted")
        val versionX = runCatching { V2RayController.checkVersionX() }.getOrElse { "error: ${it.message}" }
        line("core_version", versionX)
        line("core_running", coreRunning)
        line("local_socks_10808_open", socksOk)
        val geoIp = File(app.filesDir, "geoip.dat")
        val geoSite = File(app.filesDir, "geosite.dat")
        line("geoip_dat", "${geoIp.exists()} size=${geoIp.length()}")
        line("geosite_dat", "${geoSite.exists()} size=${geoSite.length()}")

        val st = _state.value
        sb.append("\n--- Account/State ---\n")
        line("state_ok", st?.ok)
        line("state_error", st?.error ?: "none")
        val c = st?.client
        if (c != null) {
            line("client_name", c.name)
            line("client_enabled", c.enabled)
            line("client_allowed", c.allowed)
            line("client_plan", c.plan)
            line("client_paid", c.paidStr)
            line("client_used_gb", c.usedGb)
            line("client_limit_gb", c.limitGb)
            line("client_percent", c.percent)
            line("client_ext_key", mask(c.extKey))
        } else line("client", "none")
        line("admin", st?.admin)
        line("support_unread", st?.supportUnread)
        line("routing_version_srv", st?.routingVersion)
        line("routing_enabled_srv", st?.routingEnabled)

        val sub = st?.subscription
        sb.append("\n--- Subscription/VLESS ---\n")
        line("sub_url_present", !sub?.url.isNullOrBlank())
        val vlessRaw = sub?.vless ?: ""
        line("vless_present", vlessRaw.isNotBlank())
        if (vlessRaw.isNotBlank()) {
            val parsed = runCatching { VlessParser.first(vlessRaw) }
            val pr = parsed.getOrNull()
            if (pr != null) {
                line("vless_host", pr.host)
                line("vless_port", pr.port)
                line("vless_uuid", maskUuid(pr.uuid))
                // An absent type is shown as "tcp" and an absent flow as "(none)"; other missing
                // params print as "null".
                line("type", pr.param("type") ?: "tcp")
                line("security", pr.param("security"))
                line("sni", pr.param("sni"))
                line("fp", pr.param("fp"))
                line("pbk", pr.param("pbk"))
                line("sid", pr.param("sid"))
                line("spx", pr.param("spx"))
                line("encryption", pr.param("encryption"))
                line("flow", pr.param("flow") ?: "(none)")
                line("alpn", pr.param("alpn"))
                line("vless_name", pr.name)
            }
            // The parsed fields above appear only on success; on failure only this error line and
            // the raw string appear.
            parsed.exceptionOrNull()?.let { e -> line("vless_parse_error", e.message) }
            sb.append("vless_raw: ").append(vlessRaw.trim()).append('\n')
        }

        val r = _routing.value
        sb.append("\n--- Routing (cached) ---\n")
        if (r != null) {
            line("enabled", r.enabled)
            line("version", r.version)
            line("direct_count", r.direct.size)
            line("proxy_count", r.proxy.size)
            line("geo_count", r.geo.size)
            line("bypass_pkgs", r.bypassPackages.size)
        } else line("routing", "none")

        sb.append("\n--- Network checks (IPv4 only) ---\n")
        // A null result means the 5 s timeout fired; a non-null Result may still hold an
        // exception.
        val v4Addrs = withTimeoutOrNull(5_000) {
            runCatching {
                InetAddress.getAllByName("gateway.example")
                    .filterIsInstance<Inet4Address>()
                    .mapNotNull { it.hostAddress }
            }
        }
        val v4List = v4Addrs?.getOrNull().orEmpty()
        val dnsA = if (v4List.isNotEmpty()) v4List.joinToString()
            else v4Addrs?.exceptionOrNull()?.message ?: "none/timeout"
        line("dns_gateway.example_A", dnsA)
        // Uses the first A record, falling back to a fixed address when DNS gave none.
        val expectedIp = v4List.firstOrNull() ?: "203.0.113.10"
        line("expected_vpn_egress_ip", expectedIp)
        line("note", "IPv6 временно отключён в приложении и диагностике (используется только IPv4).")

        // --- Проверка смены IP напрямую и через VPN (такт ~24 сек) ---
        // Резолвер, отдающий только IPv4-адреса
        val ipv4OnlyDns = object : Dns {
            // Hosts with only IPv6 records resolve to an empty list, so the call fails and is
            // reported as an error string.
            override fun lookup(hostname: String): List<InetAddress> =
                Dns.SYSTEM.lookup(hostname).filterIsInstance<Inet4Address>()
        }
        val directClient = OkHttpClient.Builder()
            .dns(ipv4OnlyDns)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
        val tunnelClient = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808)))
            .dns(ipv4OnlyDns)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
        val ipUrl = "https://api4.ipify.org?format=text"

        sb.append("\n--- IP check: менялся ли IP (~24 сек, IPv4 only) ---\n")
        line("vpn_connected_now", VpnState.status.value.connected)
        line("info", "direct = напрямую без VPN (трафик приложения в обход туннеля); via_vpn = через локальный VPN-туннель 127.0.0.1:10808")
        val ticks = 4
        val intervalMs = 7_000L
        val directIps = mutableListOf<String>()
        val tunnelIps = mutableListOf<String>()
        // Four ticks 7 s apart are labelled t+0s, t+7s, t+14s and t+21s; there is no delay after
        // the last tick.
        repeat(ticks) { idx ->
            val sec = (intervalMs / 1000) * idx
            val direct = fetchIp(directClient, ipUrl)
            // VPN status is re-read on every tick, so one run can mix real samples with "vpn_off".
            val tunnelIp = if (VpnState.status.value.connected) fetchIp(tunnelClient, ipUrl) else "vpn_off"
            directIps += direct
            tunnelIps += tunnelIp
            line("t+${sec}s direct", direct)
            line("t+${sec}s via_vpn", tunnelIp)
            if (idx < ticks - 1) delay(intervalMs)
        }
        val firstDirect = directIps.lastOrNull() ?: ""
        val firstTunnel = tunnelIps.lastOrNull() ?: ""
        // Accepts any dotted quad of 1–3 digits without range checks; sentinels like "vpn_off",
        // "empty" or "http_502" never match, so they are never compared as addresses.
        val ipLike = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
        val directIsIp = ipLike.matches(firstDirect)
        val tunnelIsIp = ipLike.matches(firstTunnel)
        // Branch order matters: the all-"vpn_off" case must come first, and the else branch is
        // reached only when the tunnel sample is not address-like.
        val changed = when {
            tunnelIps.all { it == "vpn_off" } -> "VPN был выключен во время проверки (включите VPN и соберите отчёт заново, чтобы увидеть смену IP)"
            tunnelIsIp && directIsIp && firstTunnel != firstDirect -> "ДА: IP через VPN меняется ($firstDirect -> $firstTunnel)"
            tunnelIsIp && directIsIp && firstTunnel == firstDirect -> "НЕТ: IP не меняется (через VPN тот же, что напрямую: $firstTunnel)"
            tunnelIsIp -> "Через VPN виден IP $firstTunnel (direct недоступен для сравнения)"
            else -> {
                // These prefixes are the failure strings produced by fetchIp.
                if (tunnelIps.any { it.startsWith("error:") || it.startsWith("http_") || it == "empty" })
                    "Через VPN внешний IP не получен ($firstTunnel) — туннель/доступ в интернет через VPN не работает"
                else "Не удалось определить"
            }
        }
        line("ip_changed_result", changed)
        // Prints "n/a" unless the tunnel sample looks like an IPv4 address.
        line("tunnel_matches_expected_server", if (tunnelIsIp) (firstTunnel == expectedIp).toString() else "n/a")

        // Each API call is bounded at 12 s; only a timeout reaches the elvis branch, because
        // success and failure both return a non-null Result.
        withTimeoutOrNull(12_000) { repository.myip() }?.let { res ->
            res.onSuccess { (ip, host) -> line("api_myip_server_seen", "ip=$ip host=$host (запрос приложения в обход VPN; не показатель egress туннеля — см. блок IP check выше)") }
                .onFailure { e -> line("api_myip_server_seen", "error: ${e.message}") }
        } ?: line("api_myip_server_seen", "timeout")

        withTimeoutOrNull(12_000) { repository.ver() }?.let { res ->
            res.onSuccess { v ->
                if (v != null) line("api_app_version", "v=${v.version} code=${v.versionCode} available=${v.available}")
                else line("api_app_version", "null")
            }
                .onFailure { e -> line("api_app_version", "error: ${e.message}") }
        } ?: line("api_app_version", "timeout")

        // The state request is made only when a key is set.
        if (_key.value.isNotBlank()) {
            withTimeoutOrNull(12_000) { repository.sc() }?.let { res ->
                res.onSuccess { s -> line("api_state", "ok=${s.ok} err=${s.error ?: "none"} allowed=${s.client?.allowed} enabled=${s.client?.enabled}") }
                    .onFailure { e -> line("api_state", "error: ${e.message}") }
            } ?: line("api_state", "timeout")
        }

        sb.append("\n--- Mail/WebView diagnostics ---\n")
        line("mail_base_url", _mailBaseUrl.value)
        line("mail_token_present", _mailToken.value.isNotBlank())
        line("mail_profile_email", _mailProfile.value?.email ?: "none")
        line("mail_web_password_set", _mailProfile.value?.webPasswordSet)

        // A failure here adds only webview_provider_error; lines already written stay in the
        // report.
        val webViewPkg = runCatching {
            val pm = app.packageManager
            // getCurrentWebViewPackage exists only from API 26, so older devices report
            // "unknown(<26)".
            val webViewInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage() else null
            if (webViewInfo != null) {
                line("webview_provider", "${webViewInfo.packageName} ${webViewInfo.versionName} (${webViewInfo.versionCode})")
            } else {
                line("webview_provider", "unknown(<26)")
            }
            val pkgs = listOf("com.google.android.webview", "com.android.webview", "com.android.chrome")
            pkgs.forEach { pkg ->
                val info = runCatching { pm.getPackageInfo(pkg, 0) }.getOrNull() ?: return@forEach
                val versionName = info.versionName ?: "?"
                // longVersionCode exists only from API 28; older devices use the int versionCode.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
                // Reported as disabled if the application info lookup fails.
                val enabled = runCatching { pm.getApplicationInfo(pkg, 0).enabled }.getOrDefault(false)
                line("pkg_$pkg", "v=$versionName code=$versionCode enabled=$enabled")
            }
        }
        webViewPkg.onFailure { e -> line("webview_provider_error", e.message) }

        val webmailCookies = runCatching {
            val cm = CookieManager.getInstance()
            line("cookies_accept", cm.acceptCookie())
            val cookie = cm.getCookie("https://courier.example")
            line("webmail_has_cookies", !cookie.isNullOrBlank())
            val last = _mailDiag.value.trim()
            if (last.isNotBlank()) {
                sb.append("mail_recent_events:\n")
                // At most 20 recent mail events are included.
                last.lineSequence().take(20).forEach { ev ->
                    sb.append("  ").append(ev).append('\n')
                }
            }
        }
        webmailCookies.onFailure { e -> line("cookies_error", e.message) }

        sb.append("\n--- Web checks (direct, IPv4 only) ---\n")
        // A blank mail base URL falls back to the fixed mail host.
        val mailBase = _mailBaseUrl.value.ifBlank { "https://courier.example" }
        val checks = listOf(
            "app_api" to "https://gateway.example/api/app_version",
            "mail_base" to mailBase,
            "mail_login_api" to "https://courier.example/api/v1/login",
            "webmail_root" to "https://postbox.example/",
            "webmail_login" to "https://postbox.example/?_task=login",
            "webmail_inbox" to "https://postbox.example/?_task=mail&_mbox=INBOX",
            "core_cctv" to "https://cameras.example/login",
        )
        checks.forEach { (label, url) ->
            val res = withTimeoutOrNull(15_000) {
                fetchWeb(directClient, url)
            } ?: "timeout"
            line(label, res)
        }

        val accessLog = File(app.filesDir, "access.log")
        val errorLog = File(app.filesDir, "error.log")
        sb.append("\n--- access.log (").append(fileInfo(accessLog)).append(") ---\n")
        sb.append(tail(accessLog)).append('\n')
        sb.append("\n--- error.log (").append(fileInfo(errorLog)).append(") ---\n")
        sb.append(tail(errorLog)).append('\n')

        sb.toString()
    }

    /**
     * Blank gives "none", 6 characters or fewer give "***", longer values keep the first 3 and
     * last 4 characters, for example "abcdefghij" becomes "abc…ghij".
     */
    private fun mask(s: String): String = if (s.isBlank()) "none" else if (s.length <= 6) "***" else "${s.take(3)}…${s.takeLast(4)}"
    /**
     * Values of 10 characters or fewer fall back to mask; a 36-character UUID
     * "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee" becomes "aaaaaaaa…eeee".
     */
    private fun maskUuid(s: String): String = if (s.length <= 10) mask(s) else "${s.take(8)}…${s.takeLast(4)}"

    private fun fetchIp(client: OkHttpClient, url: String): String {
        return runCatching {
            val req = Request.Builder().url(url).get().header("Cache-Control", "no-cache").build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()?.trim().orEmpty()
                val ip = body.lineSequence().firstOrNull()?.trim().orEmpty()
                when {
                    !resp.isSuccessful -> "http_${resp.code}"
                    ip.isBlank() -> "empty"
                    else -> ip
                }
            }
        }.getOrElse { "error:${it::class.java.simpleName}" }
    }

    private fun fetchWeb(client: OkHttpClient, url: String): String {
        return runCatching {
            val req = Request.Builder()
                .url(url)
                .get()
                .header("Cache-Control", "no-cache")
                .header("User-Agent", "ProxyManagerDiag/1.6.42")
                .build()
            client.newCall(req).execute().use { resp: Response ->
                val body = resp.body?.string().orEmpty()
                // Whitespace runs collapse to single spaces and only 140 characters are kept,
                // while len reports the full body length.
                val normalized = body.replace(Regex("\\s+"), " ").take(140)
                "code=${resp.code} final=${resp.request.url} ct=${resp.header("content-type").orEmpty()} len=${body.length} body=${normalized}"
            }
        }.getOrElse { "error:${it::class.java.simpleName}:${it.message}" }
    }

    private fun fileInfo(file: File): String {
        if (!file.exists()) return "(missing)"
        val mtime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date(file.lastModified()))
        return "size=${file.length()} modified=$mtime"
    }

    /**
     * Reads the whole file into memory and keeps the last maxLines lines; a 100-line file gives
     * "...(40 lines omitted)" followed by 60 lines, and blank content gives "(empty)".
     */
    private fun tail(file: File, maxLines: Int = 60): String {
        if (!file.exists()) return "(missing)"
        return runCatching {
            val lines = file.readLines()
            val tail = lines.takeLast(maxLines)
            val prefix = if (lines.size > maxLines) "...(${lines.size - maxLines} lines omitted)\n" else ""
            (prefix + tail.joinToString("\n")).ifBlank { "(empty)" }
        }.getOrElse { "error: ${it.message}" }
    }
}
