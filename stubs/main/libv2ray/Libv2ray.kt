// A stand-in for the libv2ray core (the gomobile Xray library, which no registry serves): only the members
// V2RayController calls. It parses the config, keeps the running flag and calls the callbacks; it moves no
// traffic, so its traffic counters stay at zero.
package libv2ray

import org.json.JSONObject

object Libv2ray {
    @Volatile
    var envPath: String? = null
        private set

    @JvmStatic
    fun initCoreEnv(envPath: String, key: String) {
        this.envPath = envPath
    }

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

    var tunFd: Int = -1
        private set

    private var processFinder: ProcessFinder? = null

    @Synchronized
    fun startLoop(configContent: String, tunFd: Int) {
        if (isRunning) return
        val parsed = try {
            JSONObject(configContent)
        } catch (error: Exception) {
            throw Exception("config error: ${error.message}", error)
        }
        config = parsed
        this.tunFd = tunFd
        isRunning = true
        handler.startup()
        handler.onEmitStatus(0, "Xray stand-in started")
    }

    @Synchronized
    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        config = null
        tunFd = -1
        handler.shutdown()
        handler.onEmitStatus(0, "Core stopped")
    }

    fun registerProcessFinder(finder: ProcessFinder) {
        processFinder = finder
    }

    /** Bytes counted for an outbound since the last query (the counter is reset, as in the core). */
    fun queryStats(tag: String, direct: String): Long = 0L
}
