// A stand-in for the libv2ray core (the gomobile Xray library, which no registry serves): only the members
// V2RayController calls. It parses the config, keeps the running flag and calls the callbacks; it moves no
// traffic, so its traffic counters stay at zero.
package libv2ray

import org.json.JSONObject

object Libv2ray {
    @JvmStatic
    fun initCoreEnv(envPath: String, key: String) {}

    @JvmStatic
    fun checkVersionX(): String = "Lib stand-in, Xray-core stand-in"

    @JvmStatic
    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)
}

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, message: String?): Long
}

interface ProcessFinder {
    fun findProcessByConnection(network: String, srcIP: String, srcPort: Long, destIP: String, destPort: Long): Long
}

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    @Volatile
    var isRunning: Boolean = false
        private set

    /** The config the running core was started with; null when stopped. */
    @Volatile
    var config: JSONObject? = null
        private set

    @Synchronized
    fun startLoop(configContent: String, tunFd: Int) {
        if (isRunning) return
        val parsed = try {
            JSONObject(configContent)
        } catch (error: Exception) {
            throw Exception("config error: ${error.message}", error)
        }
        config = parsed
        isRunning = true
        handler.startup()
        handler.onEmitStatus(0, "Xray stand-in started")
    }

    @Synchronized
    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        config = null
        handler.shutdown()
        handler.onEmitStatus(0, "Core stopped")
    }

    fun registerProcessFinder(finder: ProcessFinder) {}

    /** Bytes counted for an outbound since the last query (the counter is reset, as in the core). */
    fun queryStats(tag: String, direct: String): Long = 0L
}
