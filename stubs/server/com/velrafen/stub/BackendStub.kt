// Stand-in for the service's server (main API, mail API, push WebSocket, updates, manifest): a local
// loopback server written from the client's calls. Every answer is computed from what it was sent and
// what it holds in memory. The sign-in service's stand-in delivers codes by printing them to the log;
// billing and the ad network are stand-ins too: top-ups and renewals wait for an admin's decision.
package com.velrafen.stub

import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubFail(val code: Int, message: String) : Exception(message)

internal fun j(vararg p: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in p) put(k, v ?: JSONObject.NULL) }
internal fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it) } }
internal fun msg(text: String, vararg p: Pair<String, Any?>) = j("message" to text, *p)
internal fun jsonReply(o: JSONObject, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody((if (o.has("ok")) o else o.put("ok", true)).toString())
internal fun fail(code: Int, msg: String): Nothing = throw StubFail(code, msg)
internal fun now() = System.currentTimeMillis() / 1000
internal fun fmt(sec: Long, p: String = "dd.MM.yyyy HH:mm") = SimpleDateFormat(p).format(Date(sec * 1000))
private val rnd = SecureRandom()
internal fun token(bytes: Int = 16) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

/** One request: path, and parameters from the query or the JSON body. */
internal class Req(val r: RecordedRequest) {
    val method = r.method ?: "GET"
    val url = r.requestUrl!!
    val path = url.encodedPath.trimEnd('/').ifEmpty { "/" }
    val body: JSONObject = r.body.readUtf8().let { runCatching { JSONObject(it) }.getOrElse { JSONObject() } }
    fun raw(n: String): String = url.queryParameter(n) ?: body.opt(n)?.takeIf { it != JSONObject.NULL }?.toString() ?: ""
    fun s(n: String) = raw(n).trim()
    fun i(n: String) = s(n).toDoubleOrNull()?.toInt() ?: 0
    fun d(n: String): Double? = s(n).replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
    fun b(n: String) = s(n).let { it == "true" || it == "1" }
}

class BackendStub(
    val adminCode: String = System.getProperty("stub.adminCode", "2468"),
    val adminPhone: String = System.getProperty("stub.adminPhone", "+79990000001"),
    val mailDomain: String = System.getProperty("stub.mailDomain", "mail.test"),
    val adRewardsEnabled: Boolean = System.getProperty("stub.adRewards", "true") == "true",
) : Dispatcher(), AutoCloseable {
    private val server = MockWebServer()
    private val deployer = DeployerStub(this)
    private val lock = Any()

    /** Read once at start: MockWebServer's own port getter locks the server, which close() holds while it waits for requests. */
    var port = 0; private set
    val baseUrl get() = "http://127.0.0.1:$port"
    val mailBaseUrl get() = baseUrl
    val deployerUrl get() = deployer.url

    // Updates: the APK served at /app.apk; size and SHA-256 are computed from these bytes.
    @Volatile var apkBytes: ByteArray = ByteArray(300_000).also { Random(7).nextBytes(it) }
    // A pause after each 64 KiB of the APK (0: none), for a download that is still under way.
    @Volatile var apkPieceDelayMs = 0L
    @Volatile var appVersion = System.getProperty("stub.appVersion", "1.6.43")
    @Volatile var appVersionCode = System.getProperty("stub.appVersionCode", "63").toLong()
    // The Shroud fallback transport announced at /api/app/transport (blank host: none).
    @Volatile var shroudHost = ""
    @Volatile var shroudPort = 443
    @Volatile var shroudUser = "admin"
    @Volatile var shroudPsk = ""
    @Volatile var shroudSpki = ""
    // The VLESS server the subscription points at.
    private val vlessHost = "127.0.0.1"
    private val vlessPort = 443

    /** Lines the stand-in printed (codes sent, pushes, decisions), newest last. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private fun log(s: String) { log += s; println("[stub] $s") }

    class Client(val id: Int, var name: String, var phone: String, val key: String) {
        var balance = 0.0; var planId = 0; var paidUntil = 0L; var limitGb = 0.0; var usedGb = 0.0
        var enabled = true; var admin = false; var source = "app"; var referredBy = 0; var proMode = false
        val created = now(); val uuid = UUID.randomUUID().toString(); val refCode = token(4).uppercase()
        val selected = linkedSetOf<String>()
        val adClaims = mutableListOf<Long>(); val rewardIds = hashSetOf<String>()
    }
    class Plan(val id: Int, val name: String, val price: Double, val days: Int, val limitGb: Double, val text: String)
    class Msg(val id: Long, val clientId: Int, val author: String, val body: String, val at: Long) { var readClient = false; var readAdmin = false }
    class Payment(val id: Int, val clientId: Int, val type: String, val amount: Double, val planId: Int, val at: Long) { var status = "pending" }
    class Code(val code: String, val until: Long) { var tries = 0 }
    class Service(val code: String, val title: String, val text: String, val price: Double, val days: Int)
    class SvcReq(val id: Int, val clientId: Int, val code: String, val comment: String, val at: Long) { var status = "pending"; var note = "" }
    class Grant(val clientId: Int, val code: String) { var status = "active"; var paidUntil = 0L; var price = 0.0; var by = ""; var note = "" }
    class Mail(val uid: String, val from: String, val to: String, val subject: String, val body: String, val at: Long, val atts: List<Triple<String, String, ByteArray>>) { var seen = false }
    class Mailbox(val id: Int, val email: String, var planId: Int, var ownerId: Int) {
        var password = ""; var uidSeq = 0; val folders = mutableMapOf<String, MutableList<Mail>>()
        fun folder(f: String) = folders.getOrPut(f.trim().lowercase().ifEmpty { "inbox" }) { mutableListOf() }
        fun used() = folders.values.flatten().sumOf { m -> m.body.length.toLong() + m.atts.sumOf { it.third.size.toLong() } }
    }
    /** A mail session; clientId 0 is one the mail server made (register, login) for its mailbox alone. */
    class Session(val clientId: Int, var mailboxId: Int, val until: Long) {
        fun owns(mb: Mailbox) = mb.id == mailboxId || clientId != 0 && mb.ownerId == clientId
    }

    private var seq = 0
    private val clients = mutableListOf<Client>()
    private val plans = listOf(Plan(1, "Старт", 199.0, 30, 50.0, "50 ГБ на 30 дней"), Plan(2, "Безлимит", 399.0, 30, 0.0, "Без ограничения трафика"))
    private val codes = mutableMapOf<String, Code>()
    private val qrTickets = mutableMapOf<String, Pair<Int, Long>>()
    private val ssoTickets = mutableMapOf<String, String>()
    private val messages = mutableListOf<Msg>()
    private val payments = mutableListOf<Payment>()
    private val sockets = mutableMapOf<Int, MutableList<WebSocket>>()
    private val routing = j("direct" to JSONArray(), "proxy" to JSONArray(), "geo" to JSONArray())
    private var routingVersion = 1
    private val routePending = mutableListOf<JSONObject>()
    private val bypass = mutableListOf<JSONObject>()
    private val suggestions = mutableListOf<JSONObject>()
    private val marketing = j("banner_enabled" to false, "banner_title" to "", "banner_text" to "", "banner_button" to "", "banner_url" to "",
        "promo_enabled" to true, "referral_enabled" to true, "inviter_bonus" to 100.0, "invitee_bonus" to 50.0)
    private val promos = mutableListOf<JSONObject>()
    private val promoUses = mutableMapOf<Int, MutableSet<Int>>()
    private val services = listOf(Service("cctv", "Видеонаблюдение", "Облачный архив камер", 500.0, 30),
        Service("mail", "Почта", "Почтовый ящик на своём домене", 100.0, 30), Service("static_ip", "Выделенный IP", "Свой адрес выхода", 300.0, 30))
    private val svcRequests = mutableListOf<SvcReq>()
    private val grants = mutableListOf<Grant>()
    private val cctv = mutableListOf<JSONObject>()
    private val mailPlans = listOf(j("id" to 1, "name" to "Базовый", "price" to 0.0, "quota_mb" to 1024, "retention_days" to 365, "max_message_mb" to 25),
        j("id" to 2, "name" to "Расширенный", "price" to 99.0, "quota_mb" to 10240, "retention_days" to 0, "max_message_mb" to 50))
    private val mailDomains = mutableListOf<JSONObject>()
    private val mailboxes = mutableListOf<Mailbox>()
    private val sessions = mutableMapOf<String, Session>()
    private var hosts = mutableListOf<String>()
    private var primaryHost = ""

    /** The seeded admin's access key. */
    lateinit var adminKey: String; private set

    fun start(port: Int = 0): BackendStub {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        this.port = server.port
        deployer.start()
        synchronized(lock) {
            val a = newClient("Администратор", normPhone(adminPhone))
            a.admin = true; a.planId = 2; a.paidUntil = now() + 30 * 86400L; a.source = "seed"
            adminKey = a.key
            mailDomains += j("id" to ++seq, "domain" to mailDomain, "client_name" to a.name, "client_contact" to a.phone, "note" to "",
                "status" to "active", "price" to 0.0, "created_at" to now())
            hosts = mutableListOf("127.0.0.1:${this.port}"); primaryHost = hosts[0]
        }
        log("started at $baseUrl (deployer $deployerUrl), admin phone ${normPhone(adminPhone)}")
        return this
    }

    override fun close() { deployer.close(); server.close() }

    /** Adds a client (tests); returns its key. */
    fun createClient(name: String, phone: String): String = synchronized(lock) {
        newClient(name, normPhone(phone)).also { it.planId = 1; it.paidUntil = now() + 30 * 86400L; it.limitGb = plan(1)?.limitGb ?: 0.0 }.key
    }

    /** The last code the sign-in stand-in delivered to [phone], as its log shows it. */
    fun codeFor(phone: String): String? = synchronized(lock) { codes[normPhone(phone)]?.code }

    fun isAdminKey(key: String) = synchronized(lock) { clients.any { it.key == key && it.admin } }

    override fun dispatch(request: RecordedRequest): MockResponse {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // keep no request history
        val c = Req(request)
        return try {
            synchronized(lock) { route(c) }
        } catch (e: StubFail) {
            jsonReply(j("ok" to false, "error" to e.message), e.code)
        } catch (e: Exception) {
            log("error on ${c.method} ${c.path}: $e")
            jsonReply(j("ok" to false, "error" to (e.message ?: e.toString())), 500)
        }
    }

    private fun route(c: Req): MockResponse {
        val p = c.path
        when {
            p == "/ws/app" -> return wsUpgrade(c)
            p == "/app.apk" -> return apk(c)
            p == "/manifest.json" -> return jsonReply(manifest())
            p.startsWith("/sub/") -> return MockResponse().setBody(clients.firstOrNull { it.key == p.substringAfter("/sub/") }?.let { vless(it) } ?: fail(404, "Нет подписки"))
            p.startsWith("/sso/") || p.startsWith("/qr/") || p == "/login" -> return page(c)
        }
        if (p.startsWith("/api/app/admin/") && p != "/api/app/admin/unlock" && p != "/api/app/admin/exit") admin(c)
        if (p.startsWith("/api/mail/") && p != "/api/mail/plans" && p != "/api/mail/sso" && p != "/api/mail/provision") mailAuth(c)
        val r: JSONObject = when ("${c.method} $p") {
            "GET /version" -> j("version" to appVersion, "server" to "stand-in")
            "GET /api/app_version" -> j("app" to appInfo())
            "POST /api/app/auth/request" -> authRequest(c)
            "POST /api/app/auth/verify" -> authVerify(c)
            "POST /api/app/qr/login" -> qrLogin(c)
            "GET /api/app/state" -> state(client(c))
            "GET /api/app/transport" -> { client(c); if (shroudHost.isBlank()) j() else j("fallback" to j("project" to "shroud",
                "host" to shroudHost, "port" to shroudPort, "sni" to shroudHost, "user" to shroudUser, "psk" to shroudPsk, "spki" to shroudSpki)) }
            "GET /api/app/myip" -> j("ip" to (c.r.getHeader("X-Forwarded-For") ?: "127.0.0.1"), "host" to "localhost")
            "POST /api/requests", "POST /api/app/request" -> billingRequest(c)
            "GET /api/app/support" -> supportGet(c)
            "POST /api/app/support" -> supportPost(c)
            "GET /api/app/routing" -> routingFor(client(c))
            "POST /api/app/routing/report" -> routingReport(c)
            "GET /api/app/apps" -> appSettings(client(c))
            "POST /api/app/apps/pro" -> { client(c).proMode = c.b("enabled"); msg(if (c.b("enabled")) "Pro-режим включён" else "Pro-режим выключен") }
            "POST /api/app/apps/toggle" -> toggleApp(c)
            "POST /api/app/apps/suggest" -> { suggest(client(c), c.s("package"), c.s("label"), c.s("note")); msg("Предложение отправлено") }
            "POST /api/app/marketing/promo" -> redeemPromo(c)
            "POST /api/app/marketing/referral" -> applyReferral(c)
            "POST /api/app/ads/claim" -> adClaim(c)
            "GET /api/app/services" -> myServices(client(c))
            "POST /api/app/services/request" -> serviceRequest(c)
            "GET /api/app/cctv/me" -> cctvMe(client(c))
            "GET /api/app/cctv/sso" -> client(c).let { cl -> if (cctvFor(cl)?.optString("status") != "active") fail(403, "Видеонаблюдение не подключено")
                j("url" to sso("cctv", cl.name, c.s("next").ifBlank { "/" })) }
            "POST /api/app/admin/unlock" -> client(c).let { cl -> if (c.s("code") == adminCode) { cl.admin = true; log("admin mode on for ${cl.name}") }; j("admin" to cl.admin) }
            "POST /api/app/admin/exit" -> { client(c).admin = false; j() }
            else -> adminRoute(c) ?: mailRoute(c) ?: fail(404, "Неизвестный адрес: ${c.method} $p")
        }
        return jsonReply(r)
    }

    // Clients, auth, state

    private fun normPhone(raw: String): String {
        var d = raw.filter { it.isDigit() }
        if (d.length == 11 && d.startsWith("8")) d = "7" + d.drop(1)
        return if (d.isEmpty()) "" else "+$d"
    }

    private fun newClient(name: String, phone: String) = Client(++seq, name, phone, token()).also { clients += it }
    private fun plan(id: Int) = plans.firstOrNull { it.id == id }
    private fun byId(id: Int) = clients.firstOrNull { it.id == id } ?: fail(404, "Клиент не найден")

    private fun client(c: Req): Client {
        val key = c.s("key")
        return clients.firstOrNull { key.isNotEmpty() && it.key == key } ?: fail(401, "Недействительный ключ")
    }

    private fun admin(c: Req): Client = client(c).also { if (!it.admin) fail(403, "Нужны права администратора") }

    private fun authRequest(c: Req): JSONObject {
        val phone = normPhone(c.s("phone"))
        if (phone.length !in 11..16) fail(400, "Неверный номер телефона")
        val code = "%06d".format(rnd.nextInt(1_000_000))
        codes[phone] = Code(code, now() + 300)
        log("code for $phone : $code")
        return msg("Код отправлен на $phone")
    }

    private fun authVerify(c: Req): JSONObject {
        val phone = normPhone(c.s("phone"))
        val code = codes[phone] ?: fail(400, "Сначала запросите код")
        if (code.until < now()) { codes.remove(phone); fail(400, "Код устарел, запросите новый") }
        if (code.code != c.s("code")) {
            if (++code.tries >= 5) codes.remove(phone)
            fail(400, "Неверный код")
        }
        codes.remove(phone)
        val cl = clients.firstOrNull { it.phone == phone } ?: newClient(phone, phone)
        log("sign-in by code: ${cl.name} (${cl.phone})")
        return j("key" to cl.key, "name" to cl.name)
    }

    private fun qrLogin(c: Req): JSONObject {
        val t = qrTickets.remove(c.s("token")) ?: fail(400, "QR-код недействителен")
        if (t.second < now()) fail(400, "QR-код устарел")
        val cl = byId(t.first)
        return j("key" to cl.key)
    }

    private fun allowed(cl: Client) = cl.enabled && cl.paidUntil > now() && (cl.limitGb <= 0 || cl.usedGb < cl.limitGb)
    private fun reason(cl: Client) = when {
        !cl.enabled -> "Отключён администратором"; cl.paidUntil <= now() -> "Подписка не оплачена"
        !allowed(cl) -> "Исчерпан лимит трафика"; else -> ""
    }
    private fun percent(cl: Client) = if (cl.limitGb > 0) (cl.usedGb * 100 / cl.limitGb).coerceAtMost(100.0) else 0.0
    private fun paidStr(cl: Client) = if (cl.paidUntil > 0) fmt(cl.paidUntil, "dd.MM.yyyy") else ""
    private fun vless(cl: Client) = "vless://${cl.uuid}@$vlessHost:$vlessPort?type=tcp&security=none#${cl.name.replace(' ', '_')}"

    private fun clientInfo(cl: Client) = j("name" to cl.name, "ext_key" to cl.key, "balance" to cl.balance, "plan" to (plan(cl.planId)?.name ?: ""),
        "paid_until" to cl.paidUntil, "paid_str" to paidStr(cl), "enabled" to cl.enabled, "allowed" to allowed(cl),
        "limit_gb" to cl.limitGb, "used_gb" to cl.usedGb, "percent" to percent(cl))

    private fun adminClient(cl: Client) = clientInfo(cl).apply {
        put("id", cl.id); put("email", mailboxes.firstOrNull { it.ownerId == cl.id }?.email ?: ""); put("phone", cl.phone)
        put("phone_raw", cl.phone.drop(1)); put("percent", percent(cl).toInt()); put("reason", reason(cl)); put("plan_id", cl.planId)
        put("is_admin", cl.admin); put("online", sockets[cl.id].orEmpty().isNotEmpty()); put("created_at", fmt(cl.created))
        put("source", cl.source); put("source_label", if (cl.source == "app") "Приложение" else "Сервер"); put("imported", false)
        put("sub_url", "$baseUrl/sub/${cl.key}"); put("vless", vless(cl)); put("cabinet", "$baseUrl/login"); put("connected_hosts", arr(emptyList()))
    }

    private fun plansJson() = arr(plans.map { j("id" to it.id, "name" to it.name, "price" to it.price, "period_days" to it.days, "limit_gb" to it.limitGb, "description" to it.text) })

    private fun appInfo() = j("version" to appVersion, "version_code" to appVersionCode, "url" to "$baseUrl/app.apk", "available" to true,
        "size" to apkBytes.size.toLong(), "sha256" to MessageDigest.getInstance("SHA-256").digest(apkBytes).joinToString("") { "%02x".format(it) })

    private fun state(cl: Client) = j("client" to clientInfo(cl),
        "subscription" to j("url" to "$baseUrl/sub/${cl.key}", "vless" to if (allowed(cl)) vless(cl) else ""),
        "plans" to plansJson(), "app" to appInfo(), "admin" to cl.admin,
        "support_unread" to messages.count { it.clientId == cl.id && it.author == "admin" && !it.readClient },
        "routing_version" to routingVersion, "routing_enabled" to true, "marketing" to marketingInfo(cl))

    // Billing stand-in: requests wait for an admin

    private fun billingRequest(c: Req): JSONObject {
        val cl = client(c)
        val pay = when (c.s("type")) {
            "topup" -> { val a = c.d("amount") ?: 0.0; if (a <= 0) fail(400, "Укажите сумму"); Payment(++seq, cl.id, "topup", a, 0, now()) }
            "renew" -> { val pl = plan(c.i("plan_id")) ?: fail(400, "Тариф не найден"); Payment(++seq, cl.id, "renew", pl.price, pl.id, now()) }
            else -> fail(400, "Неизвестный тип запроса")
        }
        payments += pay
        log("billing: ${pay.type} request #${pay.id} from ${cl.name}, ${pay.amount}, waiting for an admin")
        return msg("Запрос #${pay.id} отправлен, ожидает подтверждения")
    }

    private fun stats() = j("total" to clients.size, "active" to clients.count { allowed(it) }, "online" to sockets.count { it.value.isNotEmpty() },
        "balances" to clients.sumOf { it.balance }, "revenue" to payments.filter { it.status == "approved" }.sumOf { it.amount },
        "pending_payments" to payments.count { it.status == "pending" },
        "expiring" to clients.count { it.paidUntil > now() && it.paidUntil < now() + 3 * 86400 }, "traffic_gb" to clients.sumOf { it.usedGb },
        "support_unread" to messages.count { it.author == "client" && !it.readAdmin }, "routing_pending" to routePending.size)

    private fun decidePayment(c: Req): JSONObject {
        val pay = payments.firstOrNull { it.id == c.i("id") && it.status == "pending" } ?: fail(404, "Платёж не найден")
        val cl = byId(pay.clientId)
        if (c.b("approve")) {
            pay.status = "approved"
            if (pay.type == "topup") cl.balance += pay.amount
            else plan(pay.planId)?.let { cl.planId = it.id; cl.limitGb = it.limitGb; cl.paidUntil = maxOf(now(), cl.paidUntil) + it.days * 86400L }
        } else pay.status = "rejected"
        log("billing: request #${pay.id} ${pay.status}")
        return msg(if (pay.status == "approved") "Платёж подтверждён" else "Платёж отклонён", "stats" to stats())
    }

    // Support and push

    private fun msgJson(m: Msg) = j("id" to m.id, "client_id" to m.clientId, "author" to m.author, "body" to m.body, "created_at" to m.at,
        "read_client" to if (m.readClient) 1 else 0, "read_admin" to if (m.readAdmin) 1 else 0)

    private fun thread(clientId: Int, after: Long, reader: String): JSONObject {
        val list = messages.filter { it.clientId == clientId && it.id > after }
        val out = j("messages" to arr(list.map { msgJson(it) }))
        list.forEach { if (reader == "client" && it.author == "admin") it.readClient = true else if (reader == "admin" && it.author == "client") it.readAdmin = true }
        return out
    }

    private fun supportGet(c: Req) = thread(client(c).id, c.s("after").toLongOrNull() ?: 0L, "client")

    private fun supportPost(c: Req): JSONObject {
        val cl = client(c)
        val body = c.s("body")
        if (body.isEmpty()) fail(400, "Пустое сообщение")
        val m = Msg((++seq).toLong(), cl.id, "client", body, now()).also { it.readClient = true; messages += it }
        return j("id" to m.id)
    }

    private fun push(to: Int?, title: String, body: String, kind: String, cid: Int): Int {
        val id = (++seq).toLong()
        val text = j("type" to "push", "id" to id, "title" to title, "body" to body, "data" to j("kind" to kind, "client_id" to cid)).toString()
        val targets = if (to == null) sockets.values.flatten() else sockets[to].orEmpty()
        targets.forEach { it.send(text) }
        log("push #$id to ${to ?: "all"} (${targets.size} online): $title")
        return targets.size
    }

    private fun wsUpgrade(c: Req): MockResponse {
        val cl = client(c)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(lock) { sockets.getOrPut(cl.id) { mutableListOf() } += webSocket; log("push socket open: ${cl.name}") } }
            override fun onMessage(webSocket: WebSocket, text: String) { if (text == "ping") webSocket.send("pong") }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { synchronized(lock) { sockets[cl.id]?.remove(webSocket); log("push socket closed: ${cl.name}") } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(lock) { sockets[cl.id]?.remove(webSocket); log("push socket lost: ${cl.name}: $t") } }
        })
    }

    // Routing and per-app settings

    private fun routingFor(cl: Client): JSONObject {
        val builtin = bypass.filter { it.optBoolean("enabled") && it.optBoolean("builtin") }.map { it.getString("package") }
        val chosen = bypass.filter { it.optBoolean("enabled") && it.getString("package") in cl.selected }.map { it.getString("package") }
        return j("enabled" to true, "version" to routingVersion, "direct" to routing["direct"], "proxy" to routing["proxy"],
            "geo" to routing["geo"], "bypass_packages" to arr((builtin + chosen).distinct()))
    }

    private fun routingReport(c: Req): JSONObject {
        val cl = client(c)
        val domains = c.body.optJSONArray("domains") ?: JSONArray()
        var n = 0
        for (i in 0 until domains.length()) {
            val d = domains.optString(i).trim().lowercase().takeIf { it.isNotEmpty() } ?: continue
            val e = routePending.firstOrNull { it.getString("domain") == d }
            if (e != null) e.put("hits", e.getInt("hits") + 1)
            else routePending += j("id" to ++seq, "domain" to d, "hits" to 1, "client_name" to cl.name)
            n++
        }
        return j("accepted" to n)
    }

    private fun appSettings(cl: Client) = j("pro_mode" to cl.proMode, "catalog" to arr(bypass), "selected" to arr(cl.selected.toList()),
        "suggestions" to arr(suggestions.filter { it.getInt("client_id") == cl.id }))

    private fun suggest(cl: Client, pkg: String, label: String, note: String) {
        if (pkg.isEmpty()) fail(400, "Укажите пакет приложения")
        if (suggestions.none { it.getString("package") == pkg && it.getString("status") == "pending" })
            suggestions += j("id" to ++seq, "package" to pkg, "label" to label, "note" to note, "status" to "pending",
                "client_name" to cl.name, "client_id" to cl.id, "created_at" to now())
    }

    private fun toggleApp(c: Req): JSONObject {
        val cl = client(c)
        val pkg = c.s("package")
        if (bypass.none { it.getString("package") == pkg }) {
            suggest(cl, pkg, c.s("label"), "")
            return msg("Приложение отправлено на проверку", "suggested" to true)
        }
        if (c.b("enabled")) cl.selected += pkg else cl.selected -= pkg
        return msg(if (c.b("enabled")) "Приложение идёт мимо VPN" else "Приложение идёт через VPN", "suggested" to false)
    }

    // Marketing: promo, referral, ad rewards

    private fun marketingInfo(cl: Client) = j("banner" to j("enabled" to marketing.getBoolean("banner_enabled"), "title" to marketing.getString("banner_title"),
        "text" to marketing.getString("banner_text"), "button" to marketing.getString("banner_button"), "url" to marketing.getString("banner_url")),
        "promo_enabled" to marketing.getBoolean("promo_enabled"), "referral_enabled" to marketing.getBoolean("referral_enabled"),
        "referral_code" to cl.refCode, "referral_link" to "$baseUrl/login?ref=${cl.refCode}",
        "inviter_bonus" to marketing.getDouble("inviter_bonus"), "invitee_bonus" to marketing.getDouble("invitee_bonus"),
        "referred" to (cl.referredBy != 0), "referred_by" to (clients.firstOrNull { it.id == cl.referredBy }?.name ?: ""),
        "ad_rewards" to j("enabled" to adRewardsEnabled, "provider" to "stub", "reward_gb" to 1.0, "daily_limit" to 2, "cooldown_sec" to 120,
            "note" to "Сегодня осталось: ${2 - cl.adClaims.count { it > now() - 86400 }}"))

    private fun promoJson(p: JSONObject) = JSONObject(p.toString()).apply {
        val expired = getLong("expires_at") in 1 until now()
        put("used_count", promoUses[getInt("id")].orEmpty().size); put("expired", expired)
        put("active", getBoolean("enabled") && !expired && (getInt("max_uses") == 0 || getInt("used_count") < getInt("max_uses")))
    }

    private fun marketingAdmin() = j("settings" to marketing, "promos" to arr(promos.map { promoJson(it) }),
        "referral" to j("total" to clients.count { it.referredBy != 0 }, "top" to arr(clients.map { cl -> cl to clients.count { it.referredBy == cl.id } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(10).map { j("name" to it.first.name, "invites" to it.second) })))

    private fun redeemPromo(c: Req): JSONObject {
        val cl = client(c)
        if (!marketing.getBoolean("promo_enabled")) fail(400, "Промокоды отключены")
        val p = promos.firstOrNull { it.getString("code").equals(c.s("code"), true) }?.let { promoJson(it) } ?: fail(404, "Промокод не найден")
        if (cl.id in promoUses[p.getInt("id")].orEmpty()) fail(400, "Промокод уже использован")
        if (!p.getBoolean("active")) fail(400, "Промокод не действует")
        promoUses.getOrPut(p.getInt("id")) { mutableSetOf() } += cl.id
        cl.balance += p.getDouble("value")
        return msg("Промокод применён: +${p.getDouble("value")} ₽", "marketing" to marketingInfo(cl))
    }

    private fun applyReferral(c: Req): JSONObject {
        val cl = client(c)
        if (!marketing.getBoolean("referral_enabled")) fail(400, "Приглашения отключены")
        if (cl.referredBy != 0) fail(400, "Код приглашения уже применён")
        val inviter = clients.firstOrNull { it.refCode.equals(c.s("code"), true) } ?: fail(404, "Код не найден")
        if (inviter.id == cl.id) fail(400, "Нельзя пригласить себя")
        cl.referredBy = inviter.id
        cl.balance += marketing.getDouble("invitee_bonus"); inviter.balance += marketing.getDouble("inviter_bonus")
        return msg("Код принят: +${marketing.getDouble("invitee_bonus")} ₽", "marketing" to marketingInfo(cl))
    }

    private fun adClaim(c: Req): JSONObject {
        val cl = client(c)
        val id = c.s("reward_id")
        if (!adRewardsEnabled) fail(400, "Награды за рекламу отключены")
        if (id.isEmpty() || id in cl.rewardIds) fail(400, "Награда уже получена")
        val t = now()
        if (cl.adClaims.count { it > t - 86400 } >= 2) fail(429, "Дневной лимит наград исчерпан")
        cl.adClaims.lastOrNull()?.let { if (t - it < 120) fail(429, "Следующая награда через ${120 - (t - it)} с") }
        cl.adClaims += t; cl.rewardIds += id
        cl.limitGb += if (cl.limitGb > 0) 1.0 else 0.0
        log("ad reward ${c.s("provider")}/$id for ${cl.name}")
        return msg("Начислено 1 ГБ")
    }

    // Services and CCTV

    private fun reqJson(r: SvcReq) = byId(r.clientId).let { cl -> j("id" to r.id, "client_id" to r.clientId, "ext_key" to cl.key, "client_name" to cl.name,
        "client_contact" to cl.phone, "service_code" to r.code, "status" to r.status, "comment" to r.comment, "admin_note" to r.note, "created_at" to r.at) }
    private fun grantJson(g: Grant) = j("client_id" to g.clientId, "ext_key" to byId(g.clientId).key, "service_code" to g.code, "status" to g.status,
        "paid_until" to g.paidUntil, "price" to g.price, "granted_by" to g.by, "note" to g.note)
    private fun catalogJson(s: Service) = j("code" to s.code, "title" to s.title, "description" to s.text, "price" to s.price, "period_days" to s.days, "enabled" to true)

    private fun myServices(cl: Client) = j("catalog" to arr(services.map { s ->
        val g = grants.firstOrNull { it.clientId == cl.id && it.code == s.code }
        val pending = svcRequests.lastOrNull { it.clientId == cl.id && it.code == s.code && it.status == "pending" }
        catalogJson(s).put("active", g?.status == "active" && g.paidUntil > now()).put("status", g?.status ?: "none").put("paid_until", g?.paidUntil ?: 0L)
            .put("request_pending", pending != null).put("request_id", pending?.id ?: 0).put("note", g?.note ?: "")
    }), "requests" to arr(svcRequests.filter { it.clientId == cl.id }.map { reqJson(it) }), "entitlements" to arr(grants.filter { it.clientId == cl.id }.map { grantJson(it) }))

    private fun serviceRequest(c: Req): JSONObject {
        val cl = client(c)
        val s = services.firstOrNull { it.code == c.s("service_code") } ?: fail(404, "Услуга не найдена")
        if (svcRequests.any { it.clientId == cl.id && it.code == s.code && it.status == "pending" }) fail(400, "Заявка уже отправлена")
        svcRequests += SvcReq(++seq, cl.id, s.code, c.s("comment"), now())
        return msg("Заявка на «${s.title}» отправлена")
    }

    private fun serviceAction(c: Req, by: Client): JSONObject {
        val req = svcRequests.firstOrNull { it.id == c.i("request_id") }
        val cl = clients.firstOrNull { it.id == c.i("client_id") } ?: clients.firstOrNull { it.key == c.s("ext_key") } ?: req?.let { byId(it.clientId) } ?: fail(404, "Клиент не найден")
        val s = services.firstOrNull { it.code == c.s("service_code") } ?: fail(404, "Услуга не найдена")
        val g = grants.firstOrNull { it.clientId == cl.id && it.code == s.code }
        when (val a = c.s("action")) {
            "grant_free", "grant_paid" -> {
                val gr = g ?: Grant(cl.id, s.code).also { grants += it }
                gr.status = "active"; gr.by = by.name; gr.note = c.s("admin_note")
                gr.paidUntil = maxOf(now(), gr.paidUntil) + c.i("months").coerceAtLeast(1) * 30 * 86400L
                gr.price = if (a == "grant_free") 0.0 else c.d("price") ?: s.price
                req?.status = "approved"
            }
            "reject" -> { req ?: fail(404, "Заявка не найдена"); req.status = "rejected"; req.note = c.s("admin_note") }
            "disable" -> { (g ?: fail(404, "Услуга не подключена")).status = "inactive" }
            else -> fail(400, "Неизвестное действие")
        }
        return msg("Готово: ${c.s("action")}")
    }

    private fun cctvFor(cl: Client) = cctv.firstOrNull { it.optString("client_ext_key") == cl.key }
    private fun cctvMe(cl: Client): JSONObject {
        val s = cctvFor(cl)
        return j("enabled" to (s?.optString("status") == "active"), "base_url" to "$baseUrl/sso/cctv",
            "service" to s)
    }

    private fun sso(kind: String, who: String, next: String): String {
        val t = token(); ssoTickets[t] = "signed in: $kind, $who, $next"
        return "$baseUrl/sso/$kind?ticket=$t"
    }

    /** Tiny HTML pages for links the app opens in a browser or WebView. */
    private fun page(c: Req): MockResponse {
        val text = when {
            c.path.startsWith("/sso/") -> ssoTickets.remove(c.s("ticket")) ?: fail(403, "Ссылка недействительна")
            c.path.startsWith("/qr/") -> "proxymanager://login?token=${c.path.substringAfter("/qr/")}"
            else -> "cabinet"
        }
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<p>stand-in: " + text.replace("<", "&lt;"))
    }

    // Admin

    private fun adminRoute(c: Req): JSONObject? {
        val me = if (c.path.startsWith("/api/app/admin/")) admin(c) else return null
        return when ("${c.method} ${c.path.removePrefix("/api/app/admin")}") {
            "GET /overview" -> j("threads" to arr(messages.groupBy { it.clientId }.mapNotNull { (id, ms) ->
                val cl = clients.firstOrNull { it.id == id } ?: return@mapNotNull null
                val last = ms.last()
                j("client_id" to id, "name" to cl.name, "phone" to cl.phone, "last_body" to last.body, "last_author" to last.author, "last_at" to last.at,
                    "unread" to ms.count { it.author == "client" && !it.readAdmin }, "is_admin" to cl.admin, "source_label" to cl.source)
            }.sortedByDescending { it.getLong("last_at") }), "routing_pending" to routePending.size,
                "app_suggestions" to suggestions.count { it.getString("status") == "pending" },
                "support_unread" to messages.count { it.author == "client" && !it.readAdmin }, "routing_version" to routingVersion,
                "service_requests_pending" to svcRequests.count { it.status == "pending" })
            "GET /thread" -> thread(byId(c.i("client_id")).id, c.s("after").toLongOrNull() ?: 0L, "admin")
            "POST /reply" -> {
                val cl = byId(c.i("client_id")); val body = c.s("body")
                if (body.isEmpty()) fail(400, "Пустое сообщение")
                val m = Msg((++seq).toLong(), cl.id, "admin", body, now()).also { it.readAdmin = true; messages += it }
                push(cl.id, "Поддержка", body, "support", cl.id)
                j("id" to m.id)
            }
            "POST /broadcast" -> {
                if (c.s("body").isEmpty()) fail(400, "Пустой текст")
                msg("Рассылка отправлена, онлайн: ${push(null, c.s("title"), c.s("body"), "broadcast", 0)}")
            }
            "GET /routing" -> j("pending" to arr(routePending), "direct" to routing["direct"])
            "POST /routing" -> {
                val e = routePending.firstOrNull { it.getInt("id") == c.i("id") } ?: fail(404, "Запрос не найден")
                routePending -= e
                val mode = c.s("mode")
                if (mode == "direct" || mode == "proxy") { routing.getJSONArray(mode).put(e.getString("domain")); routingVersion++ }
                msg("${e.getString("domain")}: $mode")
            }
            "GET /bypass" -> j("packages" to arr(bypass))
            "POST /bypass" -> {
                val pkg = c.s("package").ifEmpty { fail(400, "Укажите пакет") }
                val e = bypass.firstOrNull { it.getString("package") == pkg } ?: j("package" to pkg, "builtin" to true).also { bypass += it }
                e.put("enabled", c.b("enabled")).put("label", c.s("label").ifEmpty { e.optString("label", pkg) }); routingVersion++
                msg("Сохранено")
            }
            "POST /bypass/remove" -> { bypass.removeAll { it.getString("package") == c.s("package") }; routingVersion++; msg("Удалено") }
            "GET /app_suggestions" -> j("suggestions" to arr(suggestions))
            "POST /app_suggestions" -> {
                val s = suggestions.firstOrNull { it.getInt("id") == c.i("id") } ?: fail(404, "Предложение не найдено")
                s.put("status", if (c.b("approve")) "approved" else "rejected")
                if (c.b("approve") && bypass.none { it.getString("package") == s.getString("package") }) {
                    bypass += j("package" to s.getString("package"), "label" to s.getString("label"), "enabled" to true, "builtin" to false); routingVersion++
                }
                msg(if (c.b("approve")) "Одобрено" else "Отклонено")
            }
            "GET /marketing" -> marketingAdmin()
            "POST /marketing" -> {
                for (k in marketing.keys().asSequence().toList()) if (c.body.has(k)) marketing.put(k, c.body.get(k))
                marketingAdmin()
            }
            "POST /promo" -> {
                val code = c.s("code").ifEmpty { fail(400, "Укажите код") }
                if (promos.any { it.getString("code").equals(code, true) }) fail(400, "Такой код уже есть")
                val amount = c.d("amount") ?: 0.0
                if (amount <= 0) fail(400, "Укажите сумму")
                promos += j("id" to ++seq, "code" to code, "kind" to "balance", "value" to amount, "max_uses" to c.i("max_uses").coerceAtLeast(0),
                    "expires_at" to if (c.i("days") > 0) now() + c.i("days") * 86400L else 0L, "enabled" to true)
                marketingAdmin().put("message", "Промокод $code создан")
            }
            "POST /promo/set" -> { (promos.firstOrNull { it.getInt("id") == c.i("id") } ?: fail(404, "Промокод не найден")).put("enabled", c.b("enabled")); marketingAdmin() }
            "POST /promo/remove" -> { promos.removeAll { it.getInt("id") == c.i("id") }; marketingAdmin() }
            "POST /grant" -> {
                val cl = clients.firstOrNull { it.phone == normPhone(c.s("phone")) } ?: fail(404, "Клиент с таким номером не найден")
                cl.admin = true; msg("Права выданы", "client" to adminClient(cl))
            }
            "GET /clients" -> j("clients" to arr(clients.filter { cl -> c.s("q").let { q -> q.isEmpty() || listOf(cl.name, cl.phone, cl.key).any { it.contains(q, true) } } }
                .map { adminClient(it) }), "stats" to stats(), "plans" to plansJson())
            "POST /client/create" -> {
                val phone = normPhone(c.s("phone"))
                if (phone.isNotEmpty() && clients.any { it.phone == phone }) fail(400, "Номер уже занят")
                val cl = newClient(c.s("name").ifEmpty { phone.ifEmpty { "Клиент" } }, phone)
                cl.source = "admin"; cl.limitGb = c.d("limit_gb") ?: 0.0; cl.balance = c.d("balance") ?: 0.0; cl.planId = plan(c.i("plan_id"))?.id ?: 0
                msg("Клиент создан", "client" to adminClient(cl))
            }
            "POST /client/action" -> clientAction(c)
            "POST /qr" -> {
                val cl = byId(c.i("client_id")); val t = token(12); val until = now() + 600
                qrTickets[t] = cl.id to until
                j("token" to t, "url" to "$baseUrl/qr/$t", "expires_at" to until, "app_url" to "proxymanager://login?token=$t", "client" to adminClient(cl))
            }
            "GET /payments" -> j("payments" to arr(payments.filter { it.status == "pending" }.map { p -> byId(p.clientId).let { cl ->
                j("id" to p.id, "client_name" to cl.name, "phone" to cl.phone, "amount" to p.amount, "source" to if (p.type == "topup") "Пополнение" else "Продление: ${plan(p.planId)?.name}",
                    "created_at" to fmt(p.at), "ext_key" to cl.key) } }), "stats" to stats())
            "POST /payment" -> decidePayment(c)
            "GET /servers" -> j("hosts" to arr(hosts.map { h -> val self = h == "127.0.0.1:$port"
                j("host" to h, "url" to "http://$h", "ip" to h.substringBefore(':'), "ok" to self, "code" to if (self) 200 else 0, "ms" to 0,
                    "version" to if (self) appVersion else "", "error" to if (self) "" else "стенд проверяет только себя", "primary" to (h == primaryHost)) }),
                "primary" to primaryHost, "settings" to j("domain" to "127.0.0.1", "public_url" to baseUrl, "admin_url" to "$baseUrl/login",
                    "sub_url_base" to "$baseUrl/sub/", "server_ip" to "127.0.0.1", "android_apk_url" to "$baseUrl/app.apk", "xui_sub_url" to ""),
                "server_egress_ip" to "127.0.0.1", "request_host" to (c.r.getHeader("Host") ?: ""))
            "POST /servers/apply" -> {
                val list = (c.body.optJSONArray("hosts") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotEmpty() } }
                val primary = c.s("primary_host").ifEmpty { fail(400, "Укажите основной хост") }
                hosts = (listOf(primary) + list).distinct().toMutableList(); primaryHost = primary
                msg("Сохранено хостов: ${hosts.size}")
            }
            "GET /services/overview" -> j("catalog" to arr(services.map { catalogJson(it) }), "requests" to arr(svcRequests.map { reqJson(it) }),
                "entitlements" to arr(grants.map { grantJson(it) }))
            "POST /services/action" -> serviceAction(c, me)
            "GET /cctv/overview" -> j("base_url" to "$baseUrl/sso/cctv", "services" to arr(cctv), "cctv_health_code" to 200,
                "cctv_health" to j("status" to "stand-in", "services" to cctv.size))
            "POST /cctv/services" -> {
                val e = cctv.firstOrNull { it.getInt("id") == c.i("id") } ?: j("id" to ++seq).also { cctv += it }
                e.put("client_ext_key", c.s("ext_key")).put("client_name", c.s("client_name")).put("client_contact", c.s("client_contact"))
                    .put("cameras_limit", c.i("cameras_limit")).put("archive_days", c.i("archive_days")).put("price", c.d("price") ?: 0.0)
                    .put("status", c.s("status").ifEmpty { "pending" }).put("cctv_username", c.s("cctv_username")).put("note", c.s("note"))
                msg("Сохранено", "service" to e)
            }
            "POST /cctv/services/delete" -> { if (!cctv.removeAll { it.getInt("id") == c.i("id") }) fail(404, "Не найдено"); msg("Удалено") }
            "GET /cctv/sso" -> j("url" to sso("cctv-admin", me.name, c.s("next").ifBlank { "/admin" }))
            "GET /mail_sso" -> j("url" to sso("webmail-admin", me.name, c.s("next").ifBlank { "/" }))
            "GET /mail/overview" -> j("plans" to arr(mailPlans), "domains" to arr(mailDomains.map { d -> JSONObject(d.toString()).put("dns", j(
                "records" to arr(listOf(j("type" to "MX", "host" to d.getString("domain"), "value" to "mx.$mailDomain", "note" to "10"))),
                "notes" to JSONArray(), "server_ip" to "127.0.0.1", "mx_host" to "mx.$mailDomain")) }),
                "mail_base" to mailBaseUrl, "webmail" to "$baseUrl/sso/webmail")
            "POST /mail/domains" -> {
                val d = c.s("domain").lowercase().ifEmpty { fail(400, "Укажите домен") }
                if (mailDomains.any { it.getString("domain") == d }) fail(400, "Домен уже добавлен")
                mailDomains += j("id" to ++seq, "domain" to d, "client_name" to c.s("client_name"), "client_contact" to c.s("client_contact"),
                    "note" to c.s("note"), "status" to c.s("status").ifEmpty { "pending" }, "price" to (c.d("price") ?: 0.0), "created_at" to now())
                msg("Домен добавлен")
            }
            "POST /mail/domains/delete" -> { if (!mailDomains.removeAll { it.getInt("id") == c.i("id") }) fail(404, "Домен не найден"); msg("Удалено") }
            "GET /mail/mailboxes" -> j("mailboxes" to arr(mailboxes.filter { (c.i("client_id") <= 0 || it.ownerId == c.i("client_id")) && it.email.contains(c.s("q"), true) }.map { boxJson(it) }))
            "POST /mail/bind" -> {
                val mb = mailboxes.firstOrNull { it.id == c.i("mailbox_id") } ?: fail(404, "Ящик не найден")
                mb.ownerId = byId(c.i("vpn_client_id")).id
                msg("${mb.email} привязан")
            }
            else -> null
        }
    }

    private fun clientAction(c: Req): JSONObject {
        val cl = byId(c.i("client_id"))
        when (c.s("action")) {
            "extend" -> cl.paidUntil = maxOf(now(), cl.paidUntil) + c.i("days").coerceAtLeast(1) * 86400L
            "reset" -> cl.usedGb = 0.0
            "toggle" -> cl.enabled = !cl.enabled
            "plan" -> { val p = plan(c.i("plan_id")) ?: fail(400, "Тариф не найден"); cl.planId = p.id; cl.limitGb = p.limitGb }
            "admin" -> cl.admin = c.b("on")
            "phone" -> { val ph = normPhone(c.s("phone")); if (clients.any { it.phone == ph && it !== cl }) fail(400, "Номер уже занят"); cl.phone = ph }
            "topup", "balance" -> cl.balance += c.d("amount") ?: fail(400, "Укажите сумму")
            "delete" -> { clients -= cl; sockets.remove(cl.id)?.forEach { it.close(1000, "deleted") }; return msg("Клиент удалён") }
            else -> fail(400, "Неизвестное действие")
        }
        return msg("Готово", "client" to adminClient(cl))
    }

    // Mail (VPN side /api/mail/*, mail server /api/v1/*)

    private fun plansMail(id: Int) = mailPlans.firstOrNull { it.getInt("id") == id }
    private fun boxJson(mb: Mailbox) = plansMail(mb.planId)!!.let { pl -> j("id" to mb.id, "email" to mb.email, "web_password_set" to mb.password.isNotEmpty(),
        "quota_mb" to pl["quota_mb"], "used_bytes" to mb.used(), "retention_days" to pl["retention_days"], "balance" to 0.0, "paid_until" to "",
        "plan_id" to mb.planId, "enabled" to true, "plan" to pl) }

    private fun session(clientId: Int, mb: Mailbox?): JSONObject {
        val t = token(); val s = Session(clientId, mb?.id ?: 0, now() + 30 * 86400L); sessions[t] = s
        return (mb?.let { boxJson(it) } ?: JSONObject()).put("token", t).put("expires_at", s.until)
            .put("webmail_sso_url", sso("webmail", mb?.email ?: "", "/"))
    }

    private fun newBox(local: String, planId: Int, owner: Int): Mailbox {
        val email = if ('@' in local) local.lowercase() else "${local.lowercase()}@$mailDomain"
        if (!Regex("[a-z0-9._-]+@[a-z0-9.-]+").matches(email)) fail(400, "Неверный адрес")
        if (mailDomains.none { it.getString("domain") == email.substringAfter('@') && it.getString("status") == "active" }) fail(400, "Домен не подключён")
        if (mailboxes.any { it.email == email }) fail(400, "Адрес занят")
        plansMail(planId) ?: fail(400, "Тариф почты не найден")
        return Mailbox(++seq, email, planId, owner).also { mailboxes += it; log("mailbox $email created") }
    }

    private var mailSession: Session? = null
    private fun mailAuth(c: Req) {
        val cl = client(c)
        val s = sessions[c.s("token")]?.takeIf { (it.clientId == cl.id || it.clientId == 0) && it.until > now() } ?: fail(401, "Сессия почты недействительна")
        mailSession = s
    }

    private fun box(c: Req): Mailbox {
        val s = mailSession!!
        return mailboxes.firstOrNull { it.id == c.i("mailbox_id") && s.owns(it) } ?: fail(404, "Ящик не найден")
    }

    private fun bearer(c: Req): Mailbox {
        val s = sessions[c.r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: ""]?.takeIf { it.until > now() } ?: fail(401, "Сессия почты недействительна")
        return mailboxes.firstOrNull { it.id == s.mailboxId } ?: fail(401, "Сессия почты недействительна")
    }

    private fun mailJson(m: Mail, full: Boolean) = j("uid" to m.uid, "from" to m.from, "to" to m.to, "subject" to m.subject, "date" to fmt(m.at), "seen" to m.seen).apply {
        if (full) { put("body", m.body); put("body_html", ""); put("attachments", arr(m.atts.mapIndexed { i, a -> j("id" to "${i + 1}", "name" to a.first, "size" to a.third.size, "type" to a.second) })) }
    }

    private fun find(mb: Mailbox, c: Req, folder: String = c.s("folder")) = mb.folder(folder).firstOrNull { it.uid == c.s("uid") } ?: fail(404, "Письмо не найдено")

    private fun mailRoute(c: Req): JSONObject? = when ("${c.method} ${c.path}") {
        "GET /api/mail/plans", "GET /api/v1/plans" -> j("plans" to arr(mailPlans))
        "GET /api/mail/sso" -> client(c).let { cl -> session(cl.id, mailboxes.firstOrNull { it.ownerId == cl.id }) }
        "POST /api/mail/provision" -> client(c).let { cl -> session(cl.id, newBox(c.s("address").lowercase(), c.i("plan_id"), cl.id)) }
        "GET /api/mail/me" -> (mailboxes.firstOrNull { it.id == mailSession!!.mailboxId } ?: mailboxes.firstOrNull { mailSession!!.owns(it) })
            ?.let { boxJson(it) } ?: j()
        "POST /api/mail/web_password" -> {
            val s = mailSession!!
            val mb = mailboxes.firstOrNull { it.id == s.mailboxId } ?: mailboxes.firstOrNull { s.owns(it) } ?: fail(404, "Ящик не найден")
            if (c.raw("password").length < 6) fail(400, "Пароль короче 6 символов")
            mb.password = c.raw("password"); msg("Веб-пароль сохранён")
        }
        "GET /api/mail/mailboxes" -> mailSession!!.let { s -> j("mailboxes" to arr(mailboxes.filter { s.owns(it) }.map { boxJson(it) })) }
        "GET /api/mail/inbox" -> {
            val q = c.s("q")
            val all = box(c).folder(c.s("folder")).filter { m -> q.isEmpty() || listOf(m.subject, m.from, m.to, m.body).any { it.contains(q, true) } }.sortedByDescending { it.uid.toInt() }
            val off = c.i("offset").coerceAtLeast(0); val lim = c.i("limit").takeIf { it > 0 } ?: 30
            j("messages" to arr(all.drop(off).take(lim).map { mailJson(it, false) }), "total" to all.size, "offset" to off)
        }
        "GET /api/mail/message" -> find(box(c), c).let { it.seen = true; j("message" to mailJson(it, true)) }
        "GET /api/mail/attachment" -> find(box(c), c).atts.getOrNull(c.i("attachment_id") - 1)?.let { a ->
            j("attachment" to j("id" to c.s("attachment_id"), "name" to a.first, "type" to a.second, "size" to a.third.size,
                "data_b64" to Base64.getEncoder().encodeToString(a.third))) } ?: fail(404, "Вложение не найдено")
        "POST /api/mail/send" -> sendMail(c)
        "POST /api/mail/draft" -> {
            val mb = box(c); val drafts = mb.folder("drafts")
            // Saving an open draft (its uid given) replaces it under the same uid.
            val uid = c.s("draft_uid").takeIf { u -> drafts.removeAll { it.uid == u } } ?: "${++mb.uidSeq}"
            val m = Mail(uid, mb.email, c.s("to"), c.s("subject"), c.raw("body"), now(), emptyList()).also { it.seen = true; drafts += it }
            msg("Черновик сохранён", "uid" to m.uid)
        }
        "POST /api/mail/delete" -> {
            val mb = box(c); val m = find(mb, c)
            mb.folder(c.s("folder")).remove(m)
            if (mb.folder(c.s("folder")) !== mb.folder("trash")) mb.folder("trash") += m
            msg("Письмо удалено")
        }
        "POST /api/mail/move" -> {
            val mb = box(c); val m = find(mb, c)
            val target = c.s("target").ifEmpty { fail(400, "Укажите папку") }
            mb.folder(c.s("folder")).remove(m); mb.folder(target) += m
            msg("Перемещено в $target")
        }
        "POST /api/v1/register" -> {
            if (c.raw("password").length < 6) fail(400, "Пароль короче 6 символов")
            val mb = newBox(c.s("username"), c.i("plan_id").takeIf { it > 0 } ?: 1, 0).also { it.password = c.raw("password") }
            session(0, mb)
        }
        "POST /api/v1/login" -> mailboxes.firstOrNull { it.email == c.s("email").lowercase() && it.password.isNotEmpty() && it.password == c.raw("password") }
            ?.let { session(it.ownerId, it) } ?: fail(401, "Неверный адрес или пароль")
        "GET /api/v1/me" -> boxJson(bearer(c))
        else -> null
    }

    private fun sendMail(c: Req): JSONObject {
        val mb = box(c)
        val to = c.s("to").split(',', ';', ' ').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        if (to.isEmpty()) fail(400, "Укажите получателя")
        val unknown = to.filter { a -> mailboxes.none { it.email == a } }
        if (unknown.isNotEmpty()) fail(400, "Нет такого ящика: ${unknown.joinToString()}")
        val atts = (c.body.optJSONArray("attachments") ?: JSONArray()).let { a -> (0 until a.length()).map { i -> a.getJSONObject(i).let {
            Triple(it.optString("name", "attachment"), it.optString("type", "application/octet-stream"), Base64.getMimeDecoder().decode(it.optString("data_b64"))) } } }
        val size = c.raw("body").length + atts.sumOf { it.third.size }
        if (size > plansMail(mb.planId)!!.getInt("max_message_mb") * 1024L * 1024) fail(400, "Письмо больше допустимого размера")
        for (addr in to) mailboxes.first { it.email == addr }.let { r -> r.folder("inbox") += Mail("${++r.uidSeq}", mb.email, to.joinToString(", "), c.s("subject"), c.raw("body"), now(), atts) }
        mb.folder("sent") += Mail("${++mb.uidSeq}", mb.email, to.joinToString(", "), c.s("subject"), c.raw("body"), now(), atts).also { it.seen = true }
        if (c.s("draft_uid").isNotEmpty()) mb.folder(c.s("draft_folder").ifEmpty { "drafts" }).removeAll { it.uid == c.s("draft_uid") }
        log("mail ${mb.email} -> ${to.joinToString()} (${atts.size} attachments)")
        return msg("Письмо отправлено")
    }

    // Updates and manifest

    private fun apk(c: Req): MockResponse {
        val all = apkBytes
        fun bin(b: ByteArray, code: Int) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/vnd.android.package-archive")
            .setHeader("Accept-Ranges", "bytes").setBody(Buffer().write(b)).throttleBody(64 * 1024L, apkPieceDelayMs, TimeUnit.MILLISECONDS)
        val m = c.r.getHeader("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) } ?: return bin(all, 200)
        val from = m.groupValues[1].toLong()
        val to = (m.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(all.size - 1L)
        if (from >= all.size || from > to) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${all.size}")
        return bin(all.copyOfRange(from.toInt(), to.toInt() + 1), 206).setHeader("Content-Range", "bytes $from-$to/${all.size}")
    }

    /** The manifest, unsigned: the app's signature check rejects it. */
    internal fun manifest() = j("payload_canonical" to j("generated_at" to fmt(now(), "yyyy-MM-dd'T'HH:mm:ss"),
        "primary" to j("project" to "pm", "domain" to "127.0.0.1", "ip" to "127.0.0.1", "port" to port),
        "fallback" to if (shroudHost.isBlank()) null else j("project" to "shroud", "domain" to shroudHost, "ip" to shroudHost, "port" to shroudPort)).toString(),
        "signature_ecdsa" to "")

    companion object {
        /** Starts the stand-in (and its deployer centre) on free loopback ports. */
        fun start(port: Int = 0): BackendStub = BackendStub().start(port)
    }
}

/** Runs the stand-in alone until killed; -Dstub.port=N picks the port. */
fun main() {
    val s = BackendStub.start(port = System.getProperty("stub.port", "0").toInt())
    Runtime.getRuntime().addShutdownHook(Thread { s.close() })
    println("[stub] base URL ${s.baseUrl}  mail ${s.mailBaseUrl}  deployer ${s.deployerUrl}  admin key ${s.adminKey}  admin code ${s.adminCode}")
    Thread.currentThread().join()
}
