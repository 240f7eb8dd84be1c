package com.velrafen.client.core

import android.content.Context
import com.velrafen.client.VpnState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Feeds VpnState's byte counters from the core's proxy outbound counters while the tunnel is up. */
object CoreStatsReporter {
    private const val INTERVAL_MS = 1_000L

    /**
     * Started right after the start request, so it waits while the service is connecting and ends
     * once the VPN is neither connecting nor connected (or the caller's scope is cancelled).
     */
    suspend fun runLoop(context: Context) {
        while (currentCoroutineContext().isActive) {
            delay(INTERVAL_MS)
            val status = VpnState.status.value
            if (!status.connected && !status.connecting) return
            if (!status.connected) continue
            // The core resets its counters on every query, so the deltas add up.
            val up = V2RayController.queryStats(XrayConfigBuilder.PROXY_TAG, "uplink")
            val down = V2RayController.queryStats(XrayConfigBuilder.PROXY_TAG, "downlink")
            if (up != 0L || down != 0L) VpnState.setTraffic(status.uplinkBytes + up, status.downlinkBytes + down)
        }
    }
}
