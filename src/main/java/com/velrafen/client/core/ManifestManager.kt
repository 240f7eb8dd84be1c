/*
 * Fetches a signed server manifest from a series of endpoints, checks its ECDSA signature against
 * an embedded public key, and keeps the verified result in memory and in shared preferences.
 * refresh walks endpoints() in order, calling fetchOnce and then parseAndVerify, and stops at the
 * first body that verifies; each try is recorded as an Attempt. The in-memory cached value is
 * written under lock by refresh and loadCached and read by current, which apiBases and
 * vlessAddress use to build connection targets. loadCached re-verifies the stored payload, so
 * after a process start current returns null until loadCached or refresh succeeds.
 */
package com.velrafen.client.core

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.InetAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Signed manifest:
 *   - GET /manifest.json по всем endpoint'ам по очереди
 *   - payload_canonical = JSON с полями generated_at, primary, fallback
 *   - подпись проверяется через Signature.getInstance("SHA256withECDSA") вшитым EC-ключом
 */
object ManifestManager {

    private const val PREFS = "pm_signed_manifest"
    private const val PREF_CANONICAL = "canonical"
    private const val PREF_SIG = "signature_ecdsa"
    private const val PREF_VIA = "via"
    private const val PREF_AT = "fetched_at"

    /**
     * parseRef only builds one when domain or ip is non-blank; port defaults to 443 when absent.
     */
    data class ServerRef(
        val project: String,
        val domain: String,
        val ip: String,
        val port: Int,
    )

    /**
     * canonical and signature are kept verbatim so save and loadCached can run the signature check
     * again later.
     */
    data class SignedManifest(
        val generatedAt: String,
        val primary: ServerRef,
        val fallback: ServerRef?,
        val via: String,
        val fetchedAt: Long,
        val canonical: String,
        val signature: String,
    )

    /**
     * key is the Endpoint key; detail is the generated_at value on success or the exception text
     * on failure.
     */
    data class Attempt(val key: String, val ok: Boolean, val detail: String)

    data class FetchResult(
        val manifest: SignedManifest?,
        val via: String?,
        val attempts: List<Attempt>,
        val error: String?,
    ) {
        val ok: Boolean get() = manifest != null
    }

    /**
     * A non-null dnsIp makes fetchOnce connect to that address instead of resolving the domain.
     */
    private data class Endpoint(val key: String, val url: String, val dnsIp: String?)

    /**
     * Order is HTTPS by name, HTTPS pinned to an IP, plain HTTP by name, then HTTP pinned to an
     * IP. zip pairs domain i with IP i and stops at the shorter list, so 3 domains and 2 IPs give
     * 3+2+3+2 = 10 endpoints.
     */
    private fun endpoints(): List<Endpoint> {
        val eps = mutableListOf<Endpoint>()
        Bootstrap.domains().forEach { d ->
            eps += Endpoint(d, "https://$d/manifest.json", null)
        }
        Bootstrap.domains().zip(Bootstrap.fallbackIps()).forEach { (d, ip) ->
            eps += Endpoint("ip:$ip", "https://$d/manifest.json", ip)
        }
        Bootstrap.domains().forEach { d ->
            eps += Endpoint("http:$d", "http://$d/manifest.json", null)
        }
        Bootstrap.domains().zip(Bootstrap.fallbackIps()).forEach { (d, ip) ->
            eps += Endpoint("http:ip:$ip", "http://$d/manifest.json", ip)
        }
        return eps
    }

    @Volatile
    private var cached: SignedManifest? = null
    private val lock = Any()

    /**
     * When force is false and a manifest is cached, it returns at once with no attempts and no
     * network call.
     */
    suspend fun refresh(context: Context, force: Boolean = false): FetchResult = withContext(Dispatchers.IO) {
        if (!force) {
            current()?.let {
                return@withContext FetchResult(it, it.via, emptyList(), null)
            }
        }
        val attempts = mutableListOf<Attempt>()
        for (ep in endpoints()) {
            // Each failure, including a bad signature turned into an IOException, is caught per
            // endpoint so the loop moves on to the next one.
            try {
                val body = fetchOnce(ep)
                val parsed = parseAndVerify(body, ep.key)
                    ?: throw IOException("подпись не прошла проверку вшитым ключом")
                // The cache assignment and save run under the same lock that current and
                // loadCached use.
                synchronized(lock) {
                    cached = parsed
                    save(context, parsed)
                }
                attempts += Attempt(ep.key, true, "подписан, ${parsed.generatedAt}")
                return@withContext FetchResult(parsed, ep.key, attempts, null)
            } catch (e: Exception) {
                // A blank or missing message falls back to the exception class name, such as
                // SocketTimeoutException.
                attempts += Attempt(ep.key, false, (e.message ?: "").ifBlank { e.javaClass.simpleName })
            }
        }
        // The count is the total number of endpoints, because the loop reaches this point only
        // after every one has failed.
        FetchResult(null, null, attempts, "ни один из ${attempts.size} адресов не отдал подписанный манифест")
    }

    private fun fetchOnce(ep: Endpoint): String {
        // A new client is built for each call so the DNS override applies only to this endpoint;
        // all three timeouts use ENDPOINT_TIMEOUT_MS.
        val client = OkHttpClient.Builder()
            .connectTimeout(Bootstrap.ENDPOINT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(Bootstrap.ENDPOINT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(Bootstrap.ENDPOINT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .let { b ->
                if (ep.dnsIp != null) {
                    // The URL still names the domain, so the TLS hostname check uses the domain
                    // while the connection goes to this IP. Every lookup returns this one address.
                    // Resolve the manifest host to the fixed fallback IP
                    b.dns(object : Dns {
                        override fun lookup(hostname: String): List<InetAddress> = listOf(InetAddress.getByName(ep.dnsIp))
                    })
                } else b
            }
            .build()
        val req = Request.Builder()
            .url(ep.url)
            .header("X-PM-Manifest", "1")
            .build()
        // use closes the response both on the return and when a check throws.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val text = resp.body?.string().orEmpty()
            if (text.isBlank()) throw IOException("пустой ответ")
            return text
        }
    }

    /**
     * The signature covers the exact UTF-8 bytes of the payload_canonical string, not
     * re-serialized JSON. Any exception, from Base64, key or JSON parsing, gives null, the same as
     * a failed check.
     */
    fun parseAndVerify(body: String, via: String): SignedManifest? {
        return try {
            val outer = JSONObject(body)
            val canonical = outer.optString("payload_canonical", "")
            val sigB64 = outer.optString("signature_ecdsa", "")
            if (canonical.isBlank() || sigB64.isBlank()) return null
            val pubKey = run {
                val spec = X509EncodedKeySpec(
                    Base64.decode(
                        Bootstrap.ECDSA_PUBLIC_DER_BASE64,
                        Base64.DEFAULT,
                    )
                )
                KeyFactory.getInstance("EC").generatePublic(spec)
            }
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(pubKey)
            sig.update(canonical.toByteArray(Charsets.UTF_8))
            if (!sig.verify(Base64.decode(sigB64, Base64.DEFAULT))) return null
            val parsed = JSONObject(canonical)
            // A missing or invalid primary rejects the whole manifest, while an invalid fallback
            // only becomes null.
            val primary = parseRef(parsed.optJSONObject("primary")) ?: return null
            val fallback = if (parsed.isNull("fallback")) null else parseRef(parsed.optJSONObject("fallback"))
            SignedManifest(
                generatedAt = parsed.optString("generated_at", ""),
                primary = primary,
                fallback = fallback,
                via = via,
                fetchedAt = System.currentTimeMillis(),
                canonical = canonical,
                signature = sigB64,
            )
        } catch (_: Throwable) {
            null
        }
    }

    private fun parseRef(obj: JSONObject?): ServerRef? {
        // optJSONObject returns null for an absent or non-object field, and both cases reject the
        // entry.
        if (obj == null || obj == JSONObject.NULL) return null
        val ip = obj.optString("ip", "")
        val domain = obj.optString("domain", "")
        if (ip.isBlank() && domain.isBlank()) return null
        return ServerRef(
            project = obj.optString("project", ""),
            domain = domain,
            ip = ip,
            port = obj.optInt("port", 443),
        )
    }

    fun current(): SignedManifest? = synchronized(lock) { cached }

    /**
     * Rebuilds the same outer JSON shape the server sends so the stored signature is checked
     * again. Missing or altered prefs give null and leave the cache unchanged.
     */
    fun loadCached(context: Context): SignedManifest? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val canonical = sp.getString(PREF_CANONICAL, null) ?: return null
        val sig = sp.getString(PREF_SIG, null) ?: return null
        val outer = JSONObject()
            .put("payload_canonical", canonical)
            .put("signature_ecdsa", sig)
        val parsed = parseAndVerify(outer.toString(), sp.getString(PREF_VIA, "") ?: "") ?: return null
        synchronized(lock) { cached = parsed }
        return parsed
    }

    /**
     * apply writes asynchronously; PREF_AT is stored but never read back in this object.
     */
    private fun save(context: Context, m: SignedManifest) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(PREF_CANONICAL, m.canonical)
            .putString(PREF_SIG, m.signature)
            .putString(PREF_VIA, m.via)
            .putLong(PREF_AT, m.fetchedAt)
            .apply()
    }

    /**
     * With no manifest, only the bootstrap domains are returned. Otherwise the primary comes
     * first, then the fallback, then the bootstrap list, and LinkedHashSet keeps the first
     * position of duplicates. If the primary domain equals a bootstrap domain, it appears once, at
     * the front. Ports are not included in the strings.
     */
    fun apiBases(): List<String> {
        val m = current() ?: return Bootstrap.DOMAINS.map { "https://$it" }
        val out = LinkedHashSet<String>()
        out += "https://" + m.primary.domain.ifBlank { m.primary.ip }
        m.fallback?.let { out += "https://" + it.domain.ifBlank { it.ip } }
        out += Bootstrap.DOMAINS.map { "https://$it" }
        return out.toList()
    }

    /**
     * Prefers the primary IP over its domain and returns null when no manifest is cached.
     */
    fun vlessAddress(): String? {
        val m = current() ?: return null
        return m.primary.ip.ifBlank { null } ?: m.primary.domain.ifBlank { null }
    }
}
