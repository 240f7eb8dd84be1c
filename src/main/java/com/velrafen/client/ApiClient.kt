/*
 * Talks to the service's JSON HTTP API from a single object. Suspend wrappers move each call onto
 * Dispatchers.IO and hand it to a blocking counterpart, and extension parsers at the end turn JSON
 * into model objects with fixed defaults for missing fields. All requests share one OkHttpClient.
 * Its application interceptor sends requests for known hosts to the mirror that last answered, and
 * probes GET /version on the candidates in parallel when no mirror is known. The chosen mirror
 * lives in the volatile workingBase, which candidateBases, effectiveBase, isPmHost and
 * activeBaseUrl read, so a failure in one request changes where later requests go. execute turns
 * HTTP errors and {"ok":false} bodies into ApiException.
 */
package com.velrafen.client

import com.velrafen.client.core.ManifestManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** HTTP API клиента: запросы по ключу устройства и failover между зеркалами. */
object ApiClient {

    /**
     * Built-in mirror list. candidateBases appends it after the caller's base, the remembered base
     * and the manifest bases, so its order only matters among entries not already listed.
     */
    val DEFAULT_BASE_URLS = listOf(
        "https://primary.service.example",
        "https://mirror-a.service.example",
        "https://mirror-b.service.example",
    )
    /**
     * Used by canonicalBase when a base is blank after trimming. isPmHost also matches its host.
     */
    const val DEFAULT_BASE_URL = "https://primary.service.example"
    /**
     * Media type for JSON request bodies, with UTF-8 charset.
     */
    internal val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Upper bound for one /version probe in probeBest, applied both as a coroutine timeout and as
     * the OkHttp call timeout. Probes run in parallel, so a round over several mirrors takes about
     * one timeout rather than one per mirror.
     */
    internal const val PROBE_TIMEOUT_MS = 4000L
    /**
     * rewriteHost sets this header to the host that an attempt was actually sent to.
     */
    private const val SERVER_HEADER = "X-PM-Server"
    /**
     * A request whose header has the value "1" bypasses failover and goes to its own URL
     * unchanged. probeBest sets it so that a probe does not trigger another probe round.
     */
    internal const val NO_FAILOVER_HEADER = "X-PM-NoFailover"
    @Volatile private var workingBase: String? = null

    /**
     * Запросы к PM-хостам идут через failover по зеркалам из манифеста и списка по умолчанию.
     * Если зеркало недоступно, запрос повторяется на следующем, а рабочее зеркало
     * запоминается для следующих вызовов.
     */
    private val failoverInterceptor = object : Interceptor {
        // Because this is an application interceptor, it may call chain.proceed several times for
        // one call, each time with a different host. OkHttp allows that only for application
        // interceptors, not for network interceptors.
        override fun intercept(chain: Interceptor.Chain): Response {
            // The untouched original is kept so that every retry is rebuilt from the same path,
            // query, method and body.
            val original = chain.request()
            // Probe requests and requests for hosts outside the known set go out exactly as built.
            if (original.header(NO_FAILOVER_HEADER) == "1" || !isPmHost(original.url.host)) {
                return chain.proceed(original)
            }
            val currentBase = "${original.url.scheme}://${original.url.host}" +
                if (original.url.port != HttpUrl.defaultPort(original.url.scheme)) ":${original.url.port}" else ""
            // Candidate order is this request's own base first, then workingBase, then the
            // manifest bases, then the defaults, with duplicates removed.
            val all = candidateBases(currentBase)
            // A remembered base is reused without probing only while it is still a candidate.
            // Otherwise the first candidate whose /version succeeds is used, and if none succeeds,
            // the first candidate in order.
            val preferred = workingBase?.takeIf { it in all }
                ?: probeBest(all)
                ?: all.first()
            // Stored before sending, so requests that start meanwhile pick the same base instead
            // of probing again.
            workingBase = preferred
            // base changes only in the catch branch below, so a successful first attempt never
            // probes again.
            var base = preferred
            // Holds the bases already used by this call. Each base is tried at most once, so the
            // loop ends after at most all.size attempts.
            val attempted = HashSet<String>()
            // Set by the network interceptor once the request is on a connection. From then on the
            // server may have processed it, so only a GET is sent to another mirror.
            val sent = AtomicBoolean()
            // The loop exits only by returning a response or by rethrowing an IOException.
            while (true) {
                // The base is marked before sending, so a base that has just failed cannot be
                // picked again for this call.
                attempted.add(base)
                // Each attempt is a fresh copy of the original with scheme, host and port
                // replaced. The shared flag is attached as a tag so the network interceptor can
                // set it.
                val rewritten = rewriteHost(original, base)
                    .newBuilder().tag(AtomicBoolean::class.java, sent).build()
                try {
                    // Any response, including a 4xx or 5xx, ends the loop and becomes the
                    // remembered base. Only an IOException moves the call to another mirror.
                    return chain.proceed(rewritten).also { workingBase = base }
                } catch (e: IOException) {
                    // Clearing the remembered base makes the next call probe again instead of
                    // reusing a mirror that has just failed.
                    workingBase = null
                    // The flag is shared by all attempts, so once any attempt has reached a
                    // connection, a POST or other non-GET is not resent anywhere and the current
                    // exception is rethrown. A GET keeps moving across mirrors.
                    if (sent.get() && original.method != "GET") throw e
                    // Example: all = [A, B, C] and A fails, so remaining = [B, C]. If only C
                    // answers its probe, C is tried next. If neither answers, B is tried next.
                    val remaining = all.filterNot { it in attempted }
                    // With no untried mirror left, the last IOException reaches the caller.
                    if (remaining.isEmpty()) throw e
                    // The new base is probed again on every failure, so each retry can block for
                    // up to PROBE_TIMEOUT_MS before it is sent.
                    base = probeBest(remaining)
                        ?.takeIf { it !in attempted }
                        ?: remaining.first()
                }
            }
        }
    }

    /** Основной HTTP-клиент с таймаутами и failover-перехватчиком. */
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .addInterceptor(failoverInterceptor)
        // Marks a failover attempt as sent once it is on a connection (see failoverInterceptor).
        .addNetworkInterceptor { chain ->
            chain.request().tag(AtomicBoolean::class.java)?.set(true)
            // Network interceptors run only after a connection exists, so setting the tag here
            // marks that bytes may have reached the server. Requests without the tag, such as
            // probes, pass through unchanged.
            chain.proceed(chain.request())
        }
        .build()

    /** Клиент для долгих загрузок: без общего callTimeout, read timeout 10 минут. */
    val downloadClient: OkHttpClient by lazy {
        // Derived from httpClient with newBuilder, so it shares its connection pool, dispatcher
        // and both interceptors, including failover. A call timeout of 0 means no overall limit,
        // which leaves only the 10-minute read timeout between bytes.
        httpClient.newBuilder()
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(10, TimeUnit.MINUTES)
            .build()
    }

    /**
     * Same shared instance as httpClient.
     */
    val client: OkHttpClient get() = httpClient
    /**
     * Null until a base is chosen, and null again right after an attempt fails with an
     * IOException.
     */
    fun activeBaseUrl(): String? = workingBase

    /**
     * Attachment as returned by mailAttachment, with its content in dataB64 and its size as an
     * Int.
     */
    data class MailAttachmentData(val id: String, val name: String, val type: String, val size: Int, val dataB64: String)
    /**
     * Attachment to upload with mailSend. It has no id or size, unlike MailAttachmentData.
     */
    data class MailSendAttachmentPayload(val name: String, val type: String, val dataB64: String)
    /**
     * One page of a mailbox listing. total and offset default to 0 when the caller does not set
     * them.
     */
    data class MailInboxPage(val messages: List<MailMessageSummary>, val total: Int = 0, val offset: Int = 0)

    fun candidateBases(input: String): List<String> {
        val out = linkedSetOf<String>()
        /**
         * Every entry goes through canonicalBase so that spelling differences such as a trailing
         * slash or a missing scheme do not produce duplicates.
         */
        out.add(canonicalBase(input))
        /**
         * A blank remembered base is skipped rather than turned into DEFAULT_BASE_URL by
         * canonicalBase.
         */
        workingBase?.takeIf { it.isNotBlank() }?.let { out.add(canonicalBase(it)) }
        /**
         * Manifest bases are read on every call, so a manifest update takes effect on the next
         * request without resetting anything here.
         */
        ManifestManager.apiBases().forEach { out.add(canonicalBase(it)) }
        DEFAULT_BASE_URLS.forEach { out.add(canonicalBase(it)) }
        return out.toList().ifEmpty { listOf(DEFAULT_BASE_URL) }
    }

    fun canonicalBase(input: String): String {
        var base = input.trim().trimEnd('/')
        if (base.isEmpty()) base = DEFAULT_BASE_URL
        if (!base.contains("://")) base = "https://$base"
        return base
    }

    // effectiveBase — база для запроса: известное рабочее зеркало PM-хоста, иначе заданная база.
    // bestBaseUrl — её публичный алиас.
    fun effectiveBase(input: String): String {
        // A remembered base overrides the caller's input only when isPmHost recognizes its host.
        // Otherwise the caller's base is used, canonicalized.
        val working = workingBase?.takeIf { isPmHost(canonicalBase(it).toHttpUrl().host) }
        return working ?: canonicalBase(input)
    }

    /**
     * Public name for effectiveBase, returning the same value.
     */
    fun bestBaseUrl(input: String): String = effectiveBase(input)

    /**
     * Decides whether a host is subject to failover. The host must match, ignoring case, the host
     * of a default base, a manifest base or the current workingBase. An entry that cannot be
     * parsed as a URL counts as no match instead of throwing.
     */
    private fun isPmHost(host: String): Boolean {
        if ((DEFAULT_BASE_URLS + DEFAULT_BASE_URL + ManifestManager.apiBases()).any {
                runCatching { canonicalBase(it).toHttpUrl().host }.getOrNull()
                    ?.equals(host, ignoreCase = true) == true
            }) {
            // The manifest is consulted on every call, so hosts added there start failing over
            // without any reset.
            return true
        }
        // When nothing matched above and no base is remembered, the host is treated as unknown and
        // its requests are not rewritten.
        val working = workingBase ?: return false
        return runCatching { canonicalBase(working).toHttpUrl().host }.getOrNull()
            ?.equals(host, ignoreCase = true) == true
    }

    /**
     * Runs the block once, passing the base from effectiveBase. Anything the block throws
     * propagates to the caller unchanged.
     */
    internal suspend fun <T> withFailover(input: String, block: suspend (String) -> T): T =
        block(effectiveBase(input))

    /**
     * Keeps the request's path, query, method, headers and body, and replaces only the scheme,
     * host and port with those of the target. The target host is also recorded in SERVER_HEADER. A
     * path part of the base is ignored here.
     */
    private fun rewriteHost(request: Request, base: String): Request {
        // toHttpUrl throws IllegalArgumentException when the canonical base is not a valid http or
        // https URL.
        val target = canonicalBase(base).toHttpUrl()
        val url = request.url.newBuilder()
            .scheme(target.scheme)
            .host(target.host)
            .port(target.port)
            .build()
        // header() replaces any value already present, so repeated rewrites leave a single
        // SERVER_HEADER.
        return request.newBuilder()
            .url(url)
            .header(SERVER_HEADER, target.host)
            .build()
    }

    /**
     * Blocks the calling thread, which is an OkHttp thread when called from intercept, until every
     * base has been probed. It returns the first base in list order whose GET /version succeeded,
     * or null when none did. List order, not response speed, decides the winner.
     */
    private fun probeBest(bases: List<String>): String? = runBlocking {
        // On IO threads the probes run side by side, not one after another on this one.
        withContext(Dispatchers.IO) {
            // Starts one async probe per base. awaitAll returns the results in the same order as
            // bases, which firstOrNull relies on.
            bases.map { base ->
                async {
                    // Any failure, whether a timeout, DNS error or refused connection, turns into
                    // base to false instead of cancelling the other probes.
                    runCatching {
                        // If the coroutine timeout fires first, its exception is caught by the
                        // surrounding runCatching like any other failure.
                        withTimeout(PROBE_TIMEOUT_MS) {
                            // The probe goes straight to the given base. NO_FAILOVER_HEADER keeps
                            // the interceptor from rewriting it or starting another probe round.
                            val request = Request.Builder()
                                .url("${canonicalBase(base)}/version")
                                .header(NO_FAILOVER_HEADER, "1")
                                .build()
                            // withTimeout cannot stop a blocking call, so the call carries the limit itself.
                            val call = httpClient.newCall(request)
                            call.timeout().timeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            // The body is read fully before use closes the response. Only the
                            // status matters: a 2xx final response marks the base as usable, and
                            // anything else marks it as down.
                            call.execute().use { response ->
                                response.body?.string()
                                base to response.isSuccessful
                            }
                        }
                    }.getOrElse { base to false }
                }
            }.awaitAll().firstOrNull { it.second }?.first
        }
    }

    /**
     * Runs getStateBlock on Dispatchers.IO. In the blocking call, baseUrl comes before key, the
     * reverse of this signature.
     */
    suspend fun getState(key: String, baseUrl: String): AppState = withContext(Dispatchers.IO) { getStateBlock(baseUrl, key) }

    /**
     * A null result from the blocking call is passed through unchanged.
     */
    suspend fun getFallbackTransport(key: String, baseUrl: String): FallbackTransport? =
        withContext(Dispatchers.IO) { getFallbackTransportBlock(baseUrl, key) }

    /**
     * Needs no key, only the base.
     */
    suspend fun getAppVersion(baseUrl: String): AppInfo? =
        withContext(Dispatchers.IO) { getAppVersionBlock(baseUrl) }

    /**
     * amount and planId default to null and are passed on as they are. The blocking call takes key
     * first and baseUrl last.
     */
    suspend fun postRequest(key: String, baseUrl: String, type: String, amount: Double? = null, planId: Int? = null): String =
        withContext(Dispatchers.IO) { postRequestBlock(key, type, amount, planId, baseUrl) }

    // ── Auth / Devices ───────────────────────────────────────────────────────

    suspend fun requestAuthCode(phone: String, baseUrl: String): String = withContext(Dispatchers.IO) { requestAuthCodeBlock(phone, baseUrl) }

    /**
     * Arguments keep their order, and baseUrl stays last in the blocking call.
     */
    suspend fun verifyAuthCode(phone: String, code: String, deviceId: String, baseUrl: String): String =
        withContext(Dispatchers.IO) { verifyAuthCodeBlock(phone, code, deviceId, baseUrl) }

    /**
     * Returns the raw JSONObject instead of a model type.
     */
    suspend fun registerDevice(key: String, deviceId: String, baseUrl: String): JSONObject =
        withContext(Dispatchers.IO) { registerDeviceBlock(key, deviceId, baseUrl) }

    // ── Notifications / Routing ──────────────────────────────────────────────

    suspend fun getNotifications(key: String, after: Long, baseUrl: String): List<PushMessage> =
        withContext(Dispatchers.IO) { getNotificationsBlock(baseUrl, key, after) }

    /**
     * A null result is passed through.
     */
    suspend fun getRouting(key: String, baseUrl: String): RoutingInfo? = withContext(Dispatchers.IO) { getRoutingBlock(baseUrl, key) }

    /**
     * Parses routing text that is already held by the caller. Any parse failure yields null rather
     * than an exception, and the given text is stored in RoutingInfo.raw as is.
     */
    fun parseRouting(raw: String): RoutingInfo? = runCatching { JSONObject(raw).toRouting(raw) }.getOrNull()

    /**
     * The domain list is passed before baseUrl, and the Int result is returned unchanged.
     */
    suspend fun reportRouting(key: String, baseUrl: String, domains: List<String>): Int =
        withContext(Dispatchers.IO) { reportRoutingBlock(key, domains, baseUrl) }

    // ── Support ──────────────────────────────────────────────────────────────

    suspend fun getSupport(key: String, baseUrl: String, after: Long = 0): List<SupportMessage> =
        withContext(Dispatchers.IO) { getSupportBlock(baseUrl, key, after) }

    /**
     * Returns the Long produced by the blocking call.
     */
    suspend fun sendSupport(key: String, baseUrl: String, body: String): Long =
        withContext(Dispatchers.IO) { sendSupportBlock(key, body, baseUrl) }

    // ── Admin ────────────────────────────────────────────────────────────────

    suspend fun unlockAdmin(key: String, baseUrl: String, code: String): Boolean = withContext(Dispatchers.IO) { unlockAdminBlock(key, code, baseUrl) }

    /**
     * In the blocking call, baseUrl comes before key.
     */
    suspend fun adminOverview(key: String, baseUrl: String): AdminOverview =
        withContext(Dispatchers.IO) { adminOverviewBlock(baseUrl, key) }

    /**
     * after defaults to 0, which the caller can use to ask for the whole thread.
     */
    suspend fun adminThread(key: String, baseUrl: String, clientId: Int, after: Long = 0): List<SupportMessage> =
        withContext(Dispatchers.IO) { adminThreadBlock(baseUrl, key, clientId, after) }

    /**
     * clientId and body go between key and baseUrl in the blocking call.
     */
    suspend fun adminReply(key: String, baseUrl: String, clientId: Int, body: String): Long =
        withContext(Dispatchers.IO) { adminReplyBlock(key, clientId, body, baseUrl) }

    /**
     * Returns two lists as one Pair, in the order produced by the blocking call.
     */
    suspend fun adminRouting(key: String, baseUrl: String): Pair<List<RoutingRequest>, List<String>> =
        withContext(Dispatchers.IO) { adminRoutingBlock(baseUrl, key) }

    suspend fun adminDecide(key: String, baseUrl: String, id: Int, mode: String): String =
        withContext(Dispatchers.IO) { adminDecideBlock(key, id, mode, baseUrl) }

    suspend fun adminBypass(key: String, baseUrl: String): List<BypassPackage> =
        withContext(Dispatchers.IO) { adminBypassBlock(baseUrl, key) }

    /**
     * label defaults to an empty string when only the enabled state changes.
     */
    suspend fun adminBypassSet(
        key: String,
        baseUrl: String,
        packageName: String,
        enabled: Boolean,
        label: String = "",
    ): String = withContext(Dispatchers.IO) { adminBypassSetBlock(key, packageName, enabled, label, baseUrl) }

    /**
     * packageName goes between key and baseUrl in the blocking call.
     */
    suspend fun adminBypassRemove(key: String, baseUrl: String, packageName: String): String =
        withContext(Dispatchers.IO) { adminBypassRemoveBlock(key, packageName, baseUrl) }

    suspend fun getAppSettings(key: String, baseUrl: String): ClientAppSettings =
        withContext(Dispatchers.IO) { getAppSettingsBlock(baseUrl, key) }

    suspend fun setProMode(key: String, baseUrl: String, enabled: Boolean): String =
        withContext(Dispatchers.IO) { setProModeBlock(key, enabled, baseUrl) }

    /**
     * Returns a String together with a Boolean, both taken from the blocking call.
     */
    suspend fun toggleClientApp(
        key: String,
        baseUrl: String,
        packageName: String,
        enabled: Boolean,
        label: String = "",
    ): Pair<String, Boolean> = withContext(Dispatchers.IO) { toggleClientAppBlock(key, packageName, enabled, label, baseUrl) }

    /**
     * note defaults to an empty string.
     */
    suspend fun suggestApp(
        key: String,
        baseUrl: String,
        packageName: String,
        label: String,
        note: String = "",
    ): String = withContext(Dispatchers.IO) { suggestAppBlock(key, packageName, label, note, baseUrl) }

    suspend fun adminAppSuggestions(key: String, baseUrl: String): List<AppSuggestion> =
        withContext(Dispatchers.IO) { adminAppSuggestionsBlock(baseUrl, key) }

    suspend fun adminDecideAppSuggestion(key: String, baseUrl: String, id: Int, approve: Boolean): String =
        withContext(Dispatchers.IO) { adminDecideAppSuggestionBlock(key, id, approve, baseUrl) }

    suspend fun exitAdmin(key: String, baseUrl: String): Boolean = withContext(Dispatchers.IO) { exitAdminBlock(key, baseUrl) }

    // ── Маркетинг: баннер, промокоды, рефералка, реклама ──

    suspend fun getMarketing(key: String, baseUrl: String): MarketingInfo = withContext(Dispatchers.IO) { getMarketingBlock(baseUrl, key) }

    /**
     * The MarketingInfo half of the pair may be null.
     */
    suspend fun redeemPromo(key: String, baseUrl: String, code: String): Pair<String, MarketingInfo?> =
        withContext(Dispatchers.IO) { redeemPromoBlock(key, code, baseUrl) }

    /**
     * Same result shape as redeemPromo.
     */
    suspend fun applyReferralCode(key: String, baseUrl: String, code: String): Pair<String, MarketingInfo?> =
        withContext(Dispatchers.IO) { applyReferralCodeBlock(key, code, baseUrl) }

    /**
     * provider, rewardId and deviceId are passed between key and baseUrl.
     */
    suspend fun claimAdReward(
        key: String,
        baseUrl: String,
        provider: String,
        rewardId: String,
        deviceId: String,
    ): String = withContext(Dispatchers.IO) { claimAdRewardBlock(key, provider, rewardId, deviceId, baseUrl) }

    suspend fun adminMarketing(key: String, baseUrl: String): MarketingAdmin = withContext(Dispatchers.IO) { adminMarketingBlock(baseUrl, key) }

    /**
     * settings is passed first, before key, in the blocking call.
     */
    suspend fun adminMarketingSave(key: String, baseUrl: String, settings: JSONObject): MarketingAdmin =
        withContext(Dispatchers.IO) { adminMarketingSaveBlock(settings, key, baseUrl) }

    /**
     * amount, maxUses and days go to the blocking call in this order, followed by baseUrl.
     */
    suspend fun adminPromoCreate(
        key: String,
        baseUrl: String,
        code: String,
        amount: Double,
        maxUses: Int,
        days: Int,
    ): Pair<String, MarketingAdmin> = withContext(Dispatchers.IO) { adminPromoCreateBlock(key, code, amount, maxUses, days, baseUrl) }

    suspend fun adminPromoSet(key: String, baseUrl: String, id: Int, enabled: Boolean): MarketingAdmin =
        withContext(Dispatchers.IO) { adminPromoSetBlock(key, id, enabled, baseUrl) }

    suspend fun adminPromoRemove(key: String, baseUrl: String, id: Int): MarketingAdmin =
        withContext(Dispatchers.IO) { adminPromoRemoveBlock(key, id, baseUrl) }

    suspend fun adminGrant(key: String, baseUrl: String, phone: String): String =
        withContext(Dispatchers.IO) { adminGrantBlock(key, phone, baseUrl) }

    /**
     * Takes a token instead of a device key.
     */
    suspend fun qrLogin(token: String, deviceId: String, baseUrl: String): String =
        withContext(Dispatchers.IO) { qrLoginBlock(token, deviceId, baseUrl) }

    /**
     * An empty query is the default.
     */
    suspend fun adminClients(key: String, baseUrl: String, query: String = ""): AdminClients =
        withContext(Dispatchers.IO) { adminClientsBlock(baseUrl, key, query) }

    /**
     * All fields are required here, and the created client in the pair may be null.
     */
    suspend fun adminClientCreate(
        key: String,
        baseUrl: String,
        name: String,
        phone: String,
        limitGb: Double,
        balance: Double,
        planId: Int,
    ): Pair<String, AdminClient?> = withContext(Dispatchers.IO) { adminClientCreateBlock(key, name, phone, limitGb, balance, planId, baseUrl) }

    /**
     * Optional fields default to null, so one entry point serves several actions. The blocking
     * call receives them in the order shown, with baseUrl last.
     */
    suspend fun adminClientAction(
        key: String,
        baseUrl: String,
        clientId: Int,
        action: String,
        amount: Double? = null,
        days: Int? = null,
        phone: String? = null,
        planId: Int? = null,
        on: Boolean? = null,
    ): Pair<String, AdminClient?> = withContext(Dispatchers.IO) {
            adminClientActionBlock(key, clientId, action, amount, days, phone, planId, on, baseUrl)
        }

    /**
     * Returns a QrTicket built by the blocking call.
     */
    suspend fun adminQr(key: String, baseUrl: String, clientId: Int): QrTicket =
        withContext(Dispatchers.IO) { adminQrBlock(key, clientId, baseUrl) }

    suspend fun adminPayments(key: String, baseUrl: String): Pair<List<PendingPayment>, AdminStats> =
        withContext(Dispatchers.IO) { adminPaymentsBlock(baseUrl, key) }

    /**
     * The stats in the pair come from the same call as the message.
     */
    suspend fun adminPayment(key: String, baseUrl: String, id: Int, approve: Boolean): Pair<String, AdminStats> =
        withContext(Dispatchers.IO) { adminPaymentBlock(key, id, approve, baseUrl) }

    suspend fun adminBroadcast(key: String, baseUrl: String, title: String, body: String): String =
        withContext(Dispatchers.IO) { adminBroadcastBlock(key, title, body, baseUrl) }

    // ── Почта ────────────────────────────────────────────────────────────────

    suspend fun getMailPlans(mailBaseUrl: String): List<MailPlan> = withContext(Dispatchers.IO) { getMailPlansBlock(mailBaseUrl) }

    /**
     * Takes only a base and returns two strings as a Pair.
     */
    suspend fun getMyIp(baseUrl: String): Pair<String, String> = withContext(Dispatchers.IO) { getMyIpBlock(baseUrl) }

    suspend fun mailPlansVpn(baseUrl: String): List<MailPlan> = withContext(Dispatchers.IO) { mailPlansVpnBlock(baseUrl) }

    /**
     * planId defaults to 0. In the blocking call it moves before baseUrl.
     */
    suspend fun mailProvision(key: String, address: String, baseUrl: String, planId: Int = 0): MailSession =
        withContext(Dispatchers.IO) { mailProvisionBlock(key, address, planId, baseUrl) }

    suspend fun mailMeVpn(key: String, token: String, baseUrl: String): MailProfile =
        withContext(Dispatchers.IO) { mailMeVpnBlock(baseUrl, key, token) }

    suspend fun mailSetWebPassword(key: String, token: String, password: String, baseUrl: String): String =
        withContext(Dispatchers.IO) { mailSetWebPasswordBlock(key, token, password, baseUrl) }

    /**
     * This call and mailRegister take a mail base URL instead of an API base.
     */
    suspend fun mailLogin(email: String, password: String, mailBaseUrl: String): MailSession =
        withContext(Dispatchers.IO) { mailLoginBlock(email, password, mailBaseUrl) }

    /**
     * planId defaults to 0, like mailProvision.
     */
    suspend fun mailRegister(username: String, password: String, mailBaseUrl: String, planId: Int = 0): MailSession =
        withContext(Dispatchers.IO) { mailRegisterBlock(username, password, planId, mailBaseUrl) }

    suspend fun mailMe(token: String, mailBaseUrl: String): MailProfile =
        withContext(Dispatchers.IO) { mailMeBlock(mailBaseUrl, token) }

    /**
     * The blocking call takes the passwords first and the token last.
     */
    suspend fun mailChangePassword(token: String, mailBaseUrl: String, oldPassword: String, newPassword: String): String =
        withContext(Dispatchers.IO) { mailChangePasswordBlock(oldPassword, newPassword, mailBaseUrl, token) }

    /**
     * next defaults to "/".
     */
    suspend fun adminMailSso(key: String, baseUrl: String, next: String = "/"): String =
        withContext(Dispatchers.IO) { adminMailSsoBlock(baseUrl, key, next) }

    suspend fun mailMailboxes(key: String, token: String, baseUrl: String): List<MailboxSummary> =
        withContext(Dispatchers.IO) { mailMailboxesBlock(baseUrl, key, token) }

    /**
     * Defaults are 30 items, folder "inbox", offset 0 and an empty query. The blocking call takes
     * folder, offset and q before limit.
     */
    suspend fun mailInbox(
        key: String,
        token: String,
        mailboxId: Int,
        baseUrl: String,
        limit: Int = 30,
        folder: String = "inbox",
        offset: Int = 0,
        q: String = "",
    ): MailInboxPage = withContext(Dispatchers.IO) { mailInboxBlock(baseUrl, key, token, mailboxId, folder, offset, q, limit) }

    /**
     * folder defaults to "inbox" and is passed before uid.
     */
    suspend fun mailMessage(key: String, token: String, mailboxId: Int, uid: String, baseUrl: String, folder: String = "inbox"): MailMessageDetail =
        withContext(Dispatchers.IO) { mailMessageBlock(baseUrl, key, token, mailboxId, folder, uid) }

    /**
     * draftUid defaults to empty and draftFolder to "drafts". Attachments default to an empty
     * list.
     */
    suspend fun mailSend(
        key: String, token: String, mailboxId: Int, to: String, subject: String, body: String,
        baseUrl: String, draftUid: String = "", draftFolder: String = "drafts",
        attachments: List<MailSendAttachmentPayload> = emptyList(),
    ): String = withContext(Dispatchers.IO) { mailSendBlock(key, token, mailboxId, to, subject, body, draftUid, draftFolder, attachments, baseUrl) }

    suspend fun mailSaveDraft(
        key: String,
        token: String,
        mailboxId: Int,
        to: String,
        subject: String,
        body: String,
        draftUid: String,
        baseUrl: String,
    ): String = withContext(Dispatchers.IO) { mailSaveDraftBlock(key, token, mailboxId, to, subject, body, draftUid, baseUrl) }

    /**
     * Returns MailAttachmentData, with the content in dataB64.
     */
    suspend fun mailAttachment(
        key: String, token: String, mailboxId: Int, uid: String, attachmentId: String, folder: String,
        baseUrl: String,
    ): MailAttachmentData = withContext(Dispatchers.IO) { mailAttachmentBlock(baseUrl, key, token, mailboxId, uid, attachmentId, folder) }

    suspend fun mailDelete(key: String, token: String, mailboxId: Int, uid: String, folder: String, baseUrl: String): String =
        withContext(Dispatchers.IO) { mailDeleteBlock(key, token, mailboxId, uid, folder, baseUrl) }

    /**
     * folder is the source folder and target the destination, passed in that order.
     */
    suspend fun mailMove(key: String, token: String, mailboxId: Int, uid: String, folder: String, target: String, baseUrl: String): String =
        withContext(Dispatchers.IO) { mailMoveBlock(key, token, mailboxId, uid, folder, target, baseUrl) }

    suspend fun adminMailOverview(key: String, baseUrl: String): MailServiceOverview =
        withContext(Dispatchers.IO) { adminMailOverviewBlock(baseUrl, key) }

    /**
     * Returns the raw JSONObject from the blocking call.
     */
    suspend fun adminMailDomainAdd(
        key: String,
        baseUrl: String,
        domain: String,
        clientName: String,
        clientContact: String,
        note: String,
        status: String,
        price: Double,
    ): JSONObject = withContext(Dispatchers.IO) {
        adminMailDomainAddBlock(key, domain, clientName, clientContact, note, status, price, baseUrl)
    }

    /**
     * Each optional field defaults to null and is passed on as null.
     */
    suspend fun adminMailDomainUpdate(
        key: String,
        baseUrl: String,
        id: Int,
        status: String? = null,
        note: String? = null,
        price: Double? = null,
    ): Unit = withContext(Dispatchers.IO) { adminMailDomainUpdateBlock(key, id, status, note, price, baseUrl) }

    suspend fun adminMailDomainDelete(key: String, baseUrl: String, id: Int): Unit =
        withContext(Dispatchers.IO) { adminMailDomainDeleteBlock(key, id, baseUrl) }

    /**
     * clientId 0 and an empty q are the defaults.
     */
    suspend fun adminMailMailboxes(key: String, baseUrl: String, clientId: Int = 0, q: String = ""): List<MailboxSummary> =
        withContext(Dispatchers.IO) { adminMailMailboxesBlock(baseUrl, key, clientId, q) }

    suspend fun adminMailBind(key: String, baseUrl: String, mailboxId: Int, vpnClientId: Int): String =
        withContext(Dispatchers.IO) { adminMailBindBlock(key, mailboxId, vpnClientId, baseUrl) }

    suspend fun cctvMe(key: String, baseUrl: String): CctvMe = withContext(Dispatchers.IO) { cctvMeBlock(baseUrl, key) }

    /**
     * next defaults to "/", while adminCctvSso uses "/admin".
     */
    suspend fun cctvSso(key: String, baseUrl: String, next: String = "/"): String =
        withContext(Dispatchers.IO) { cctvSsoBlock(baseUrl, key, next) }

    suspend fun adminCctvOverview(key: String, baseUrl: String): CctvAdminOverview =
        withContext(Dispatchers.IO) { adminCctvOverviewBlock(baseUrl, key) }

    /**
     * id defaults to 0. The blocking call takes the fields in this order, with baseUrl last.
     */
    suspend fun adminCctvServiceUpsert(
        key: String,
        baseUrl: String,
        id: Int = 0,
        extKey: String,
        clientName: String,
        clientContact: String,
        camerasLimit: Int,
        archiveDays: Int,
        price: Double,
        status: String,
        cctvUsername: String,
        note: String,
    ): JSONObject = withContext(Dispatchers.IO) {
        adminCctvServiceUpsertBlock(
            key, id, extKey, clientName, clientContact,
            camerasLimit, archiveDays, price, status, cctvUsername, note, baseUrl
        )
    }

    suspend fun adminCctvServiceDelete(key: String, baseUrl: String, id: Int): Unit =
        withContext(Dispatchers.IO) { adminCctvServiceDeleteBlock(key, id, baseUrl) }

    suspend fun getMyServices(key: String, baseUrl: String): MyServicesPayload =
        withContext(Dispatchers.IO) { getMyServicesBlock(baseUrl, key) }

    /**
     * comment defaults to an empty string.
     */
    suspend fun requestService(key: String, baseUrl: String, code: String, comment: String = ""): String =
        withContext(Dispatchers.IO) { requestServiceBlock(key, code, comment, baseUrl) }

    suspend fun adminServicesOverview(key: String, baseUrl: String): AdminServicesOverview =
        withContext(Dispatchers.IO) { adminServicesOverviewBlock(baseUrl, key) }

    /**
     * The JSON body is passed first, before key.
     */
    suspend fun adminServiceAction(key: String, baseUrl: String, body: JSONObject): String =
        withContext(Dispatchers.IO) { adminServiceActionBlock(body, key, baseUrl) }

    /**
     * next defaults to "/admin".
     */
    suspend fun adminCctvSso(key: String, baseUrl: String, next: String = "/admin"): String =
        withContext(Dispatchers.IO) { adminCctvSsoBlock(baseUrl, key, next) }

    suspend fun mailSso(key: String, baseUrl: String): MailSession =
        withContext(Dispatchers.IO) { mailSsoBlock(baseUrl, key) }

    suspend fun adminServers(key: String, baseUrl: String): ServersInfo =
        withContext(Dispatchers.IO) { adminServersBlock(baseUrl, key) }

    /**
     * primaryHost and hosts are passed between key and baseUrl.
     */
    suspend fun adminApplyServers(key: String, baseUrl: String, primaryHost: String, hosts: List<String>): String =
        withContext(Dispatchers.IO) { adminApplyServersBlock(key, primaryHost, hosts, baseUrl) }

    // ── Downloads ────────────────────────────────────────────────────────────

    fun apkUrl(baseUrl: String): String = "${canonicalBase(effectiveBase(baseUrl))}/app.apk"

    /**
     * Like apkUrl, the link is built from effectiveBase, so once a mirror is remembered it points
     * at that mirror. canonicalBase is applied a second time, which leaves an already canonical
     * base unchanged.
     */
    fun webCabinetUrl(baseUrl: String): String = "${canonicalBase(effectiveBase(baseUrl))}/login"

    // ── Internals ────────────────────────────────────────────────────────────

    internal fun execute(request: Request): JSONObject {
        // Synchronous call through the failover client. use closes the response on every path,
        // including the exceptions thrown below.
        httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An empty or blank body counts as {}, so a 2xx response without a body succeeds and
            // returns an empty object.
            val json = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }
                .getOrElse {
                    // For an unparseable body, the HTTP status takes precedence over the generic
                    // message. For example, an HTML 502 page becomes "HTTP 502".
                    if (!response.isSuccessful) throw ApiException("HTTP ${response.code}")
                    throw ApiException("Некорректный ответ сервера")
                }
            if (!response.isSuccessful) {
                // For an error response with a JSON body, its "error" text is used. For example,
                // 403 with {"error":"forbidden"} gives "forbidden", while a missing or blank error
                // gives "HTTP 403".
                throw ApiException(json.optString("error", "").ifBlank { "HTTP ${response.code}" })
            }
            // Любой эндпоинт может вернуть {"ok":false,...} при HTTP 200 — не глотаем это молча.
            if (json.has("ok") && !json.optBoolean("ok", false)) {
                // A body without "ok" passes. An "ok" value that optBoolean does not read as true,
                // such as 0, is treated as a failure.
                throw ApiException(json.optString("error", "").ifBlank { "Ошибка сервера" })
            }
            return json
        }
    }

    /**
     * Missing strings become empty and missing flags false. balance, limit_gb, used_gb and percent
     * go through optNumber, which accepts numbers or numeric strings and gives 0.0 otherwise.
     */
    internal fun JSONObject.toClientInfo() = ClientInfo(
        name = optString("name", ""),
        extKey = optString("ext_key", ""),
        balance = optNumber("balance"),
        plan = optString("plan", ""),
        paidUntil = optLong("paid_until"),
        paidStr = optString("paid_str", ""),
        enabled = optBoolean("enabled", false),
        allowed = optBoolean("allowed", false),
        limitGb = optNumber("limit_gb"),
        usedGb = optNumber("used_gb"),
        percent = optNumber("percent"),
    )

    /**
     * Both fields default to an empty string.
     */
    internal fun JSONObject.toSubscriptionInfo() = SubscriptionInfo(
        url = optString("url", ""),
        vless = optString("vless", ""),
    )

    /**
     * Builds plans from a JSON array.
     */
    internal fun JSONArray.toPlans(): List<Plan> = buildList {
        for (index in 0 until length()) {
            // An element that is not an object is skipped instead of failing the whole list, so a
            // bad element only shortens the result.
            val plan = runCatching { getJSONObject(index).toPlan() }.getOrNull() ?: continue
            add(plan)
        }
    }

    /**
     * price and limit_gb accept numbers or numeric strings. A missing id or period_days gives 0.
     */
    private fun JSONObject.toPlan() = Plan(
        id = optInt("id", 0),
        name = optString("name", ""),
        price = optNumber("price"),
        periodDays = optInt("period_days", 0),
        limitGb = optNumber("limit_gb"),
        description = optString("description", ""),
    )

    /**
     * available defaults to false, so an empty object reports the app as unavailable.
     */
    internal fun JSONObject.toAppInfo() = AppInfo(
        version = optString("version", ""),
        versionCode = optLong("version_code"),
        url = optString("url", ""),
        available = optBoolean("available", false),
        size = optLong("size"),
        sha256 = optString("sha256", ""),
    )

    /**
     * A missing enabled means true and a missing version means 1, unlike the false and 0 defaults
     * used elsewhere. Absent arrays become empty lists.
     */
    internal fun JSONObject.toRouting(raw: String) = RoutingInfo(
        enabled = optBoolean("enabled", true),
        version = optInt("version", 1),
        direct = optJSONArray("direct").toStringList(),
        proxy = optJSONArray("proxy").toStringList(),
        geo = optJSONArray("geo").toStringList(),
        bypassPackages = optJSONArray("bypass_packages").toStringList(),
        raw = raw,
    )

    /**
     * A null array gives an empty list. Entries are trimmed and blank ones dropped, so ["x", " ",
     * " y "] becomes ["x", "y"].
     */
    internal fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                // optString turns non-string elements into their text, so 5 becomes "5". A JSON
                // null element does not give a blank here.
                val value = optString(index, "").trim()
                if (value.isNotBlank()) add(value)
            }
        }
    }

    /**
     * Reads bypass packages from a JSON array.
     */
    internal fun JSONArray?.toBypassPackages(): List<BypassPackage> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                // An element that is not an object is skipped. enabled defaults to true and
                // builtin to false.
                val item = runCatching { getJSONObject(index) }.getOrNull() ?: continue
                add(
                    BypassPackage(
                        packageName = item.optString("package"),
                        label = item.optString("label"),
                        enabled = item.optBoolean("enabled", true),
                        builtin = item.optBoolean("builtin", false),
                    )
                )
            }
        }
    }

    /**
     * Reads app suggestions from a JSON array.
     */
    internal fun JSONArray?.toAppSuggestions(): List<AppSuggestion> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                // Elements that are not objects are skipped. Missing numbers become 0 and missing
                // strings become empty.
                val item = runCatching { getJSONObject(index) }.getOrNull() ?: continue
                add(
                    AppSuggestion(
                        id = item.optInt("id"),
                        packageName = item.optString("package"),
                        label = item.optString("label"),
                        note = item.optString("note"),
                        status = item.optString("status"),
                        clientName = item.optString("client_name"),
                        clientId = item.optInt("client_id"),
                        createdAt = item.optLong("created_at"),
                    )
                )
            }
        }
    }

    /**
     * Reads support messages from a JSON array.
     */
    internal fun JSONArray?.toMessages(): List<SupportMessage> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                // continue inside the add argument skips an element that cannot be read as an
                // object, so add never receives null.
                add(
                    runCatching {
                        getJSONObject(index).let {
                            // author defaults to "client". read_client and read_admin arrive as
                            // integers, and only the value 1 counts as read.
                            SupportMessage(
                                id = it.optLong("id"),
                                clientId = it.optInt("client_id"),
                                author = it.optString("author", "client"),
                                body = it.optString("body", ""),
                                createdAt = it.optLong("created_at"),
                                readClient = it.optInt("read_client", 0) == 1,
                                readAdmin = it.optInt("read_admin", 0) == 1,
                            )
                        }
                    }.getOrNull() ?: continue
                )
            }
        }
    }

    /**
     * Same skipping rule as toMessages, with elements that are not objects left out.
     */
    internal fun JSONArray?.toThreads(): List<AdminThread> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                add(
                    runCatching {
                        getJSONObject(index).let {
                            // unread defaults to 0 and is_admin to false.
                            AdminThread(
                                clientId = it.optInt("client_id"),
                                name = it.optString("name", ""),
                                phone = it.optString("phone", ""),
                                lastBody = it.optString("last_body", ""),
                                lastAuthor = it.optString("last_author", ""),
                                lastAt = it.optLong("last_at"),
                                unread = it.optInt("unread"),
                                isAdmin = it.optBoolean("is_admin", false),
                                sourceLabel = it.optString("source_label", ""),
                            )
                        }
                    }.getOrNull() ?: continue
                )
            }
        }
    }

    /**
     * A missing banner or ad_rewards object yields a disabled section with default values rather
     * than null.
     */
    internal fun JSONObject.toMarketingInfo(): MarketingInfo {
        val bannerJson = optJSONObject("banner")
        val adJson = optJSONObject("ad_rewards")
        // provider falls back in two ways. If ad_rewards exists but has no provider, the value is
        // "yandex". If ad_rewards is absent, it is "". The numeric fallbacks are 1.0 GB, 2 per day
        // and 120 s in both cases.
        return MarketingInfo(
            banner = MarketingBanner(
                enabled = bannerJson?.optBoolean("enabled", false) ?: false,
                title = bannerJson?.optString("title", "") ?: "",
                text = bannerJson?.optString("text", "") ?: "",
                button = bannerJson?.optString("button", "") ?: "",
                url = bannerJson?.optString("url", "") ?: "",
            ),
            promoEnabled = optBoolean("promo_enabled", false),
            referralEnabled = optBoolean("referral_enabled", false),
            referralCode = optString("referral_code", ""),
            referralLink = optString("referral_link", ""),
            inviterBonus = optDouble("inviter_bonus", 0.0),
            inviteeBonus = optDouble("invitee_bonus", 0.0),
            referred = optBoolean("referred", false),
            referredBy = optString("referred_by", ""),
            adRewards = AdRewardsInfo(
                enabled = adJson?.optBoolean("enabled", false) ?: false,
                provider = adJson?.optString("provider", "yandex") ?: "",
                rewardGb = adJson?.optDouble("reward_gb", 1.0) ?: 1.0,
                dailyLimit = adJson?.optInt("daily_limit", 2) ?: 2,
                cooldownSec = adJson?.optInt("cooldown_sec", 120) ?: 120,
                note = adJson?.optString("note", "") ?: "",
            ),
        )
    }

    /**
     * Elements that fail to parse are dropped silently by runCatching around add. A missing
     * referral object gives total 0 and an empty top list.
     */
    internal fun JSONObject.toMarketingAdmin(): MarketingAdmin {
        val referralJson = optJSONObject("referral")
        val topList = buildList<ReferralStat> {
            // return@buildList leaves the builder with an empty list when there is no array.
            val arr = referralJson?.optJSONArray("top") ?: return@buildList
            for (index in 0 until arr.length()) {
                runCatching {
                    val item = arr.getJSONObject(index)
                    add(ReferralStat(name = item.optString("name", ""), invites = item.optInt("invites")))
                }
            }
        }
        // A promo element that is not an object is skipped, and the order of the rest is kept.
        val promos = buildList<PromoCode> {
            val arr = optJSONArray("promos") ?: return@buildList
            for (index in 0 until arr.length()) {
                runCatching { add(arr.getJSONObject(index).toPromoCode()) }
            }
        }
        // A missing settings object falls back to the MarketingSettings default constructor.
        return MarketingAdmin(
            settings = optJSONObject("settings")?.toMarketingSettings()
                ?: MarketingSettings(),
            promos = promos,
            referralTotal = referralJson?.optInt("total") ?: 0,
            referralTop = topList,
        )
    }

    /**
     * Unlike toMarketingInfo, promo and referral default to enabled here, and the bonuses default
     * to 100.0 and 50.0 instead of 0.0.
     */
    private fun JSONObject.toMarketingSettings() = MarketingSettings(
        bannerEnabled = optBoolean("banner_enabled", false),
        bannerTitle = optString("banner_title", ""),
        bannerText = optString("banner_text", ""),
        bannerButton = optString("banner_button", ""),
        bannerUrl = optString("banner_url", ""),
        promoEnabled = optBoolean("promo_enabled", true),
        referralEnabled = optBoolean("referral_enabled", true),
        inviterBonus = optDouble("inviter_bonus", 100.0),
        inviteeBonus = optDouble("invitee_bonus", 50.0),
    )

    /**
     * enabled and active default to true, expired to false. Missing counters and the expiry give
     * 0.
     */
    private fun JSONObject.toPromoCode() = PromoCode(
        id = optInt("id"),
        code = optString("code", ""),
        kind = optString("kind", ""),
        value = optDouble("value", 0.0),
        maxUses = optInt("max_uses"),
        usedCount = optInt("used_count"),
        expiresAt = optLong("expires_at"),
        enabled = optBoolean("enabled", true),
        expired = optBoolean("expired", false),
        active = optBoolean("active", true),
    )

    /**
     * Builds one admin client. used_gb uses optDouble, which gives NaN for a missing key, while
     * balance and limit_gb use optNumber, which gives 0.0. percent is read as an Int.
     */
    internal fun JSONObject.toAdminClient() = AdminClient(
        id = optInt("id"),
        name = optString("name", ""),
        email = optString("email", ""),
        phone = optString("phone", ""),
        phoneRaw = optString("phone_raw", ""),
        extKey = optString("ext_key", ""),
        balance = optNumber("balance"),
        limitGb = optNumber("limit_gb"),
        usedGb = optDouble("used_gb"),
        percent = optInt("percent"),
        enabled = optBoolean("enabled", false),
        allowed = optBoolean("allowed", false),
        reason = optString("reason", ""),
        plan = optString("plan", ""),
        planId = optInt("plan_id"),
        paidStr = optString("paid_str", ""),
        isAdmin = optBoolean("is_admin", false),
        online = optBoolean("online", false),
        createdAt = optString("created_at", ""),
        source = optString("source", ""),
        sourceLabel = optString("source_label", ""),
        imported = optBoolean("imported", false),
        subUrl = optString("sub_url", ""),
        vless = optString("vless", ""),
        cabinet = optString("cabinet", ""),
        connectedHosts = buildList {
            // An absent connected_hosts array gives an empty list.
            val arr = optJSONArray("connected_hosts") ?: return@buildList
            for (i in 0 until arr.length()) {
                val host = arr.optString(i)
                // Blank host strings are dropped and the rest keep their order.
                if (host.isNotBlank()) add(host)
            }
        },
    )

    /**
     * Counts default to 0. The Double fields use optDouble, so a missing key gives NaN rather than
     * 0.
     */
    internal fun JSONObject.toAdminStats() = AdminStats(
        total = optInt("total"),
        active = optInt("active"),
        online = optInt("online"),
        balances = optDouble("balances"),
        revenue = optDouble("revenue"),
        pendingPayments = optInt("pending_payments"),
        expiring = optInt("expiring"),
        trafficGb = optDouble("traffic_gb"),
        supportUnread = optInt("support_unread"),
        routingPending = optInt("routing_pending"),
    )

    /**
     * amount uses optDouble, so it is NaN when absent. created_at is kept as a string.
     */
    internal fun JSONObject.toPendingPayment() = PendingPayment(
        id = optInt("id"),
        clientName = optString("client_name", ""),
        phone = optString("phone", ""),
        amount = optDouble("amount"),
        source = optString("source", ""),
        createdAt = optString("created_at", ""),
        extKey = optString("ext_key", ""),
    )

    /**
     * Host entries that are not objects are skipped.
     */
    internal fun JSONObject.toServersInfo(): ServersInfo {
        val hosts = buildList<ServerProbe> {
            val arr = optJSONArray("hosts") ?: return@buildList
            for (index in 0 until arr.length()) {
                runCatching {
                    val item = arr.getJSONObject(index)
                    // Arguments are positional, so their order must match the parameter order of
                    // ServerProbe.
                    add(
                        ServerProbe(
                            item.optString("host", ""),
                            item.optString("url", ""),
                            item.optString("ip", ""),
                            item.optBoolean("ok", false),
                            item.optInt("code", 0),
                            item.optInt("ms", 0),
                            item.optString("version", ""),
                            item.optString("error", ""),
                            item.optBoolean("primary", false),
                        )
                    )
                }
            }
        }
        // A missing settings object gives empty strings for every field.
        val settingsJson = optJSONObject("settings")
        // ServersInfo is also built positionally: hosts, primary, settings, egress IP, then
        // request host.
        return ServersInfo(
            hosts,
            optString("primary", ""),
            ServerSettingsInfo(
                settingsJson?.optString("domain", "") ?: "",
                settingsJson?.optString("public_url", "") ?: "",
                settingsJson?.optString("admin_url", "") ?: "",
                settingsJson?.optString("sub_url_base", "") ?: "",
                settingsJson?.optString("server_ip", "") ?: "",
                settingsJson?.optString("android_apk_url", "") ?: "",
                settingsJson?.optString("xui_sub_url", "") ?: "",
            ),
            optString("server_egress_ip", ""),
            optString("request_host", ""),
        )
    }

    /**
     * The profile is read from the same object as the token, so session fields and profile fields
     * sit at one JSON level.
     */
    internal fun JSONObject.toMailSession() = MailSession(
        optString("token", ""),
        optLong("expires_at"),
        toMailProfile(),
        optString("webmail_sso_url", ""),
    )

    /**
     * imap, smtp and submission may be absent, and toMailServer then returns a default MailServer.
     */
    internal fun JSONObject.toMailProfile(): MailProfile {
        // Идентификатор ящика: "id", если он положительный, иначе "mailbox_id".
        val id = optInt("id").takeIf { it > 0 } ?: optInt("mailbox_id")
        // The plan is null when there is no plan object. Its price accepts numbers or numeric
        // strings.
        val plan = optJSONObject("plan")?.let {
            MailPlan(
                it.optInt("id"),
                it.optString("name", ""),
                it.optNumber("price"),
                it.optInt("quota_mb"),
                it.optInt("retention_days"),
                it.optInt("max_message_mb"),
            )
        }
        // Positional arguments must follow the parameter order of MailProfile.
        return MailProfile(
            id,
            optString("email", ""),
            optBoolean("web_password_set", false),
            optInt("quota_mb"),
            optLong("used_bytes"),
            optInt("retention_days"),
            optNumber("balance"),
            optString("paid_until", ""),
            plan,
            optJSONObject("imap").toMailServer(),
            optJSONObject("smtp").toMailServer(),
            optJSONObject("submission").toMailServer(),
        )
    }

    /**
     * The receiver may be null so that a missing optJSONObject can be passed in directly.
     */
    private fun JSONObject?.toMailServer(): MailServer {
        // An absent section gives a default MailServer instead of one with an empty host.
        if (this == null) return MailServer()
        return MailServer(
            optString("host", ""),
            optInt("port"),
            optBoolean("ssl", false),
            optBoolean("starttls", false),
        )
    }

    /**
     * Builds the mail service overview.
     */
    internal fun JSONObject.toMailServiceOverview(): MailServiceOverview {
        val plans = buildList<MailPlan> {
            val arr = optJSONArray("plans") ?: return@buildList
            for (index in 0 until arr.length()) {
                runCatching {
                    val item = arr.getJSONObject(index)
                    // Here the plan price uses optDouble, which gives NaN when the key is missing,
                    // while toMailProfile uses optNumber.
                    add(
                        MailPlan(
                            item.optInt("id"),
                            item.optString("name", ""),
                            item.optDouble("price"),
                            item.optInt("quota_mb"),
                            item.optInt("retention_days"),
                            item.optInt("max_message_mb"),
                        )
                    )
                }
            }
        }
        // Domain elements that are not objects are skipped.
        val domains = buildList<MailServiceDomain> {
            val arr = optJSONArray("domains") ?: return@buildList
            for (index in 0 until arr.length()) {
                runCatching { add(arr.getJSONObject(index).toMailServiceDomain()) }
            }
        }
        // The webmail address has a fixed fallback, and mail_base falls back to an empty string.
        return MailServiceOverview(
            plans,
            domains,
            optString("mail_base", ""),
            optString("webmail", "https://inbox.service.example"),
        )
    }

    /**
     * A missing dns object gives no records, no notes, and empty server IP and MX host.
     */
    private fun JSONObject.toMailServiceDomain(): MailServiceDomain {
        val dns = optJSONObject("dns")
        val records = buildList<MailDnsRecord> {
            // Record elements that are not objects are skipped.
            val arr = dns?.optJSONArray("records") ?: return@buildList
            for (index in 0 until arr.length()) {
                runCatching {
                    val item = arr.getJSONObject(index)
                    add(
                        MailDnsRecord(
                            item.optString("type", ""),
                            item.optString("host", ""),
                            item.optString("value", ""),
                            item.optString("note", ""),
                        )
                    )
                }
            }
        }
        val notes = buildList<String> {
            val arr = dns?.optJSONArray("notes") ?: return@buildList
            for (index in 0 until arr.length()) {
                // Notes keep blank entries, unlike toStringList.
                add(arr.optString(index, ""))
            }
        }
        // status defaults to "pending" and price to NaN when absent.
        return MailServiceDomain(
            optInt("id"),
            optString("domain", ""),
            optString("client_name", ""),
            optString("client_contact", ""),
            optString("note", ""),
            optString("status", "pending"),
            optDouble("price"),
            optLong("created_at"),
            records,
            notes,
            dns?.optString("server_ip", "") ?: "",
            dns?.optString("mx_host", "") ?: "",
        )
    }

    /**
     * buildList(length()) only sets the initial capacity. Elements that are not objects are
     * skipped because optJSONObject returns null for them.
     */
    internal fun JSONArray?.toServiceCatalog(): List<ServiceCatalogItem> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                // Defaults are a 30-day period, enabled true, active false and status "none".
                add(
                    ServiceCatalogItem(
                        item.optString("code"),
                        item.optString("title"),
                        item.optString("description"),
                        item.optDouble("price", 0.0),
                        item.optInt("period_days", 30),
                        item.optBoolean("enabled", true),
                        item.optBoolean("active", false),
                        item.optString("status", "none"),
                        item.optLong("paid_until", 0L),
                        item.optBoolean("request_pending", false),
                        item.optInt("request_id", 0),
                        item.optString("note"),
                    )
                )
            }
        }
    }

    /**
     * Same skipping rule as toServiceCatalog.
     */
    internal fun JSONArray?.toServiceRequests(): List<ServiceRequestItem> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                // status defaults to "pending" and created_at to 0.
                add(
                    ServiceRequestItem(
                        item.optInt("id"),
                        item.optInt("client_id"),
                        item.optString("ext_key"),
                        item.optString("client_name"),
                        item.optString("client_contact"),
                        item.optString("service_code"),
                        item.optString("status", "pending"),
                        item.optString("comment"),
                        item.optString("admin_note"),
                        item.optLong("created_at", 0L),
                    )
                )
            }
        }
    }

    /**
     * Entries that are not objects are skipped.
     */
    internal fun JSONArray?.toServiceEntitlements(): List<ServiceEntitlementItem> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                // status defaults to "inactive", and paid_until and price default to 0.
                add(
                    ServiceEntitlementItem(
                        item.optInt("client_id"),
                        item.optString("ext_key"),
                        item.optString("service_code"),
                        item.optString("status", "inactive"),
                        item.optLong("paid_until", 0L),
                        item.optDouble("price", 0.0),
                        item.optString("granted_by"),
                        item.optString("note"),
                    )
                )
            }
        }
    }

    /**
     * Missing limits and price default to 0, and strings to empty.
     */
    private fun JSONObject.toCctvServiceInfo() = CctvServiceInfo(
        optString("status", ""),
        optInt("cameras_limit", 0),
        optInt("archive_days", 0),
        optDouble("price", 0.0),
        optString("cctv_username", ""),
        optString("note", ""),
    )

    /**
     * ok and error are kept as data fields. The service section is null when the object is absent.
     */
    internal fun JSONObject.toCctvMe() = CctvMe(
        optBoolean("ok", false),
        optBoolean("enabled", false),
        optString("base_url", ""),
        optJSONObject("service")?.toCctvServiceInfo(),
        optString("error", ""),
    )

    /**
     * The client key is read from client_ext_key, and status defaults to "pending".
     */
    private fun JSONObject.toCctvAdminService() = CctvAdminService(
        optInt("id", 0),
        optString("client_ext_key", ""),
        optString("client_name", ""),
        optString("client_contact", ""),
        optInt("cameras_limit", 0),
        optInt("archive_days", 0),
        optDouble("price", 0.0),
        optString("status", "pending"),
        optString("cctv_username", ""),
        optString("note", ""),
    )

    /**
     * A missing services array is read as an empty one.
     */
    internal fun JSONObject.toCctvAdminOverview(): CctvAdminOverview {
        val arr = optJSONArray("services") ?: JSONArray()
        val services = buildList<CctvAdminService> {
            for (index in 0 until arr.length()) {
                // continue inside the add argument skips an element that is not an object.
                add(arr.optJSONObject(index)?.toCctvAdminService() ?: continue)
            }
        }
        // cctv_health приходит объектом или строкой.
        val health = optJSONObject("cctv_health")?.toString() ?: optString("cctv_health", "")
        // The health code defaults to 0, and health holds either the object's JSON text or the
        // plain string.
        return CctvAdminOverview(
            optBoolean("ok", false),
            optString("base_url", ""),
            services,
            optInt("cctv_health_code", 0),
            health,
        )
    }

    // Разбор числа, пришедшего числом или строкой.
    private fun JSONObject.optNumber(key: String): Double = when (val value = opt(key)) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    /**
     * Reads a value as Long. A number is truncated toward zero, a numeric string is parsed, and
     * anything else, including a missing key or a string such as "1.5", gives 0.
     */
    private fun JSONObject.optLong(key: String): Long = when (val value = opt(key)) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }

}
