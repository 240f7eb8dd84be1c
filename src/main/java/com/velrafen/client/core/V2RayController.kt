/*
 * Wraps the native libv2ray core as one process-wide instance. init copies the geo data files into
 * the app files directory when needed, hands the bridge the application context and a stored
 * random key, and records that context. start needs no earlier init, but without it the
 * connection-owner finder is never attached. One CoreController is created on the first start and
 * reused afterwards; stop, isRunning and queryStats read it under the same lock and fall back to
 * doing nothing, false or 0 when none exists. On Android 10 and later the controller gets a finder
 * that maps connections to app UIDs through ConnectivityManager.
 */
package com.velrafen.client.core

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.system.OsConstants
import android.util.Base64
import android.util.Log
import go.Seq
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import libv2ray.ProcessFinder

object V2RayController {
    private const val TAG = "V2RayController"
    /**
     * A file of 1,000,000 bytes or fewer counts as missing or truncated and is copied again from
     * the APK assets.
     */
    private const val MIN_GEO_SIZE = 1_000_000L
    private val GEO_ASSETS = listOf("geoip.dat", "geosite.dat")

    /**
     * Guards initialized, appContext and controller, so concurrent callers see one controller and
     * one init.
     */
    private val lock = Any()
    private var initialized = false
    private var appContext: Context? = null
    private var controller: CoreController? = null

    fun init(context: Context) {
        synchronized(lock) {
            // Repeat calls return at once, so the context and key are set only once per process.
            if (initialized) return
            val appContext = context.applicationContext
            Seq.setContext(appContext)
            ensureGeoAssets(appContext)
            Libv2ray.initCoreEnv(appContext.filesDir.absolutePath, xudpBaseKey(appContext))
            this.appContext = appContext
            initialized = true
        }
    }

    fun ensureGeoAssets(context: Context): Boolean {
        val dir = context.applicationContext.filesDir
        // Starting from true, a file already present leaves ok as it is, and a copied file ANDs in
        // its result. For example, if geoip.dat is present and geosite.dat fails to copy, the
        // result is false.
        return GEO_ASSETS.fold(true) { ok, name ->
            val target = File(dir, name)
            if (target.exists() && target.length() > MIN_GEO_SIZE) return@fold ok
            // Every missing asset is copied, even after an earlier failure.
            copyAsset(context.applicationContext, name, target) && ok
        }
    }

    private fun copyAsset(context: Context, name: String, target: File): Boolean = runCatching {
        // The asset is written to a .tmp sibling and then renamed, so a partly written copy never
        // sits under the real name.
        val temporary = File(target.parentFile, "$name.tmp")
        context.assets.open(name).use { input ->
            FileOutputStream(temporary).use { output -> input.copyTo(output) }
        }
        // The old file is deleted first because File.renameTo is not guaranteed to overwrite an
        // existing target.
        if (target.exists() && !target.delete()) error("cannot replace $name")
        if (!temporary.renameTo(target)) error("cannot move $name")
        true
    }.getOrElse { error ->
        Log.w(TAG, "Не удалось подготовить $name", error)
        false
    }

    private fun xudpBaseKey(context: Context): String {
        val preferences = context.getSharedPreferences("core_env", Context.MODE_PRIVATE)
        // A stored key is reused only if it decodes to exactly 32 bytes; otherwise a new one
        // replaces it, so a valid key stays the same across launches.
        preferences.getString("xudp_base_key", null)?.takeIf { it.isNotBlank() && isValidXudpKey(it) }?.let { return it }
        val random = ByteArray(32)
        SecureRandom().nextBytes(random)
        // 32 random bytes in unpadded URL-safe Base64 give a 43-character string, the same form
        // isValidXudpKey decodes.
        val key = Base64.encodeToString(random, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        preferences.edit().putString("xudp_base_key", key).apply()
        return key
    }

    private fun isValidXudpKey(key: String): Boolean = runCatching {
        // Any decode exception counts as an invalid key.
        Base64.decode(key, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).size == 32
    }.getOrDefault(false)

    fun start(configJson: String, tunFd: Int) {
        val core = ensureController()
        // If the core does not report running after startLoop, an IllegalStateException reaches
        // the caller.
        core.startLoop(configJson, tunFd)
        if (!core.isRunning) error("Xray core did not start")
    }

    fun stop() = synchronized(lock) {
        val core = controller
        // Only a running core is stopped; the controller object is kept for the next start.
        if (core?.isRunning == true) core.stopLoop()
    }

    fun isRunning(): Boolean = synchronized(lock) { controller?.isRunning == true }

    /** Bytes through outbound [tag] ("uplink" or "downlink") since the last query; 0 when the core is stopped. */
    fun queryStats(tag: String, direction: String): Long = synchronized(lock) {
        // With no controller, or one that is stopped, this returns 0 without calling into the
        // core.
        controller?.takeIf { it.isRunning }?.queryStats(tag, direction) ?: 0L
    }

    /**
     * A failure becomes a message string, so callers always get text back.
     */
    fun checkVersionX(): String = runCatching { Libv2ray.checkVersionX() }
        .getOrElse { "Недоступно: ${it.message.orEmpty()}" }

    private fun ensureController(): CoreController = synchronized(lock) {
        // The existing controller is returned if there is one; the callbacks only log and return
        // 0.
        controller ?: Libv2ray.newCoreController(object : CoreCallbackHandler {
            override fun startup(): Long {
                Log.i(TAG, "core startup")
                return 0
            }

            override fun shutdown(): Long {
                Log.i(TAG, "core shutdown")
                return 0
            }

            override fun onEmitStatus(code: Long, message: String?): Long {
                Log.i(TAG, "core status: ${message.orEmpty()}")
                return 0
            }
        }).also { core ->
            val context = appContext
            // appContext is null before init, and then no finder is attached. A failed
            // registration is only logged, and the controller is still stored.
            if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                runCatching { core.registerProcessFinder(AndroidProcessFinder(context)) }
                    .onFailure { Log.w(TAG, "ProcessFinder registration failed", it) }
            }
            controller = core
        }
    }

    private class AndroidProcessFinder(context: Context) : ProcessFinder {
        private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

        override fun findProcessByConnection(
            network: String,
            srcIP: String,
            srcPort: Long,
            destIP: String,
            destPort: Long,
        ): Long {
            // getConnectionOwnerUid needs API 29, so older systems and a missing
            // ConnectivityManager answer -1.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
            val manager = connectivityManager ?: return -1
            // Only "tcp" and "udp", in any letter case, map to protocol numbers; anything else
            // gives -1.
            val protocol = when (network.lowercase()) {
                "tcp" -> OsConstants.IPPROTO_TCP
                "udp" -> OsConstants.IPPROTO_UDP
                else -> return -1
            }
            // Ports are range-checked before toInt, so a destPort of 70000 gives -1. A source port
            // of 0 is accepted, but a destination port of 0 is not.
            if (destIP.isBlank() || destPort !in 1..65535 || srcIP.isBlank() || srcPort !in 0..65535) return -1
            return try {
                manager.getConnectionOwnerUid(
                    protocol,
                    InetSocketAddress(srcIP, srcPort.toInt()),
                    InetSocketAddress(destIP, destPort.toInt()),
                ).toLong()
            } catch (error: Exception) {
                // Exceptions from the lookup are logged at debug level and turned into -1.
                Log.d(TAG, "ProcessFinder lookup failed", error)
                -1
            }
        }
    }
}
