/*
 * Holds the VPN status and the last error as state flows. Writers replace them only through the
 * setters, and readers see read-only views. setConnecting, setConnected, setError and
 * setDisconnected each build a fresh Status, so the traffic counters fall back to zero. setTraffic
 * instead copies the current status. boundKey is set only by setConnected and cleared by setError
 * and setDisconnected.
 */
package com.velrafen.client

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The VPN's status, shared by the screens, the view model and the VPN services. */
object VpnState {
    data class Status(
        val connected: Boolean = false,
        val connecting: Boolean = false,
        val message: String = "",
        val serverName: String = "",
        val uplinkBytes: Long = 0,
        val downlinkBytes: Long = 0,
    )

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _lastError = MutableStateFlow("")
    val lastError: StateFlow<String> = _lastError.asStateFlow()

    /** The access key the running tunnel was started with; null when none runs. */
    @Volatile
    var boundKey: String? = null

    /**
     * lastError is left as it was, so an earlier error stays visible while a new attempt is
     * connecting.
     */
    fun setConnecting(message: String, serverName: String) {
        _status.value = Status(connecting = true, message = message, serverName = serverName)
    }

    fun setConnected(serverName: String, key: String?, message: String = "Подключено") {
        boundKey = key
        _lastError.value = ""
        _status.value = Status(connected = true, message = message, serverName = serverName)
    }

    fun setTraffic(uplinkBytes: Long, downlinkBytes: Long) {
        // Copies the current status, so the flags, message and server name stay unchanged.
        _status.value = _status.value.copy(uplinkBytes = uplinkBytes, downlinkBytes = downlinkBytes)
    }

    fun setError(msg: String) {
        boundKey = null
        _lastError.value = msg
        // The error becomes the status message, and both connected and connecting fall back to
        // false.
        _status.value = Status(message = msg)
    }

    fun setDisconnected() {
        boundKey = null
        _status.value = Status()
    }
}
