/*
 * Starts ProxyVpnService with a START_VPN intent through Robolectric's service controller, then
 * checks VpnState, the bound key and the config held by the running core. The same controller then
 * delivers STOP_VPN, and both the state and the core must show a stop.
 */
package com.velrafen.client.core

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.velrafen.client.VpnState
import com.velrafen.client.vpn.ProxyVpnService
import libv2ray.CoreController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProxyVpnServiceTest {
    private val link = "vless://11111111-2222-3333-4444-555555555555@vpn.example:443?type=tcp&security=reality&sni=cdn.example&pbk=KEY&sid=ab#Main"

    /**
     * This reads the private controller field of the V2RayController object by reflection. It is
     * null while no core exists.
     */
    private fun core(): CoreController? = V2RayController::class.java.getDeclaredField("controller")
        .apply { isAccessible = true }.get(V2RayController) as CoreController?

    @Test
    fun startVpnConnectsTheCoreAndStopVpnDisconnects() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val config = XrayConfigBuilder.build(VlessParser.first(link), null, "/tmp/access.log", "127.0.0.1")
        val start = Intent(context, ProxyVpnService::class.java)
            .setAction("com.velrafen.client.action.START_VPN")
            .putExtra("config_json", config)
            .putExtra("server_name", "Сервис")
            .putStringArrayListExtra("bypass_packages", arrayListOf("org.example.bank"))
            .putExtra("access_key", "key-1")
        // create then startCommand runs onStartCommand synchronously with start id 1, so state is
        // set when the next line reads it.
        val controller = Robolectric.buildService(ProxyVpnService::class.java, start).create().startCommand(0, 1)

        val status = VpnState.status.value
        // lastError is the assertion message, so a failed connect reports why.
        assertEquals(VpnState.lastError.value, true, status.connected)
        assertEquals("Сервис", status.serverName)
        assertEquals("key-1", VpnState.boundKey)
        assertEquals("127.0.0.1", core()!!.config!!.getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))

        // The stop intent reuses the same service instance, with start id 2.
        controller.withIntent(Intent(context, ProxyVpnService::class.java).setAction("com.velrafen.client.action.STOP_VPN"))
            .startCommand(0, 2)
        assertFalse(VpnState.status.value.connected)
        assertFalse(core()!!.isRunning)
    }
}
