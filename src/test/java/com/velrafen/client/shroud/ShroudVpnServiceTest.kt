/*
 * Tests ShroudVpnService against ShroudStub, a local tunnel server that each test starts with a
 * fresh random 32-byte PSK in hex. Start intents carry the same extras that ConnectScreen puts in
 * them. Robolectric drives the service, and the tests poll the process-wide VpnState for the
 * status and the last error. The cases are a full connect that echoes a packet through StandInTun
 * and then stops, a wrong PSK, and a stop issued while the TCP connect is still waiting to be
 * accepted.
 */
package com.velrafen.client.shroud

import android.content.Intent
import com.velrafen.client.ApiClient
import com.velrafen.client.VpnState
import com.velrafen.stub.BackendStub
import com.velrafen.stub.StandInTun
import com.velrafen.stub.ShroudStub
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShroudVpnServiceTest {
    /**
     * JUnit creates a new test instance for every test, so each test gets a new key and a new
     * stub.
     */
    private val psk = ShroudCrypto.hex(ShroudCrypto.random(32))
    private lateinit var stub: ShroudStub

    @Before fun setUp() {
        stub = ShroudStub.start("admin", psk)
        // VpnState is global, so it is reset before each test; otherwise a connection left from an
        // earlier test could satisfy a "connected" wait.
        VpnState.setDisconnected()
    }

    @After fun tearDown() = stub.close()

    /** The intent as ConnectScreen builds it. */
    private fun startIntent(psk: String, host: String = stub.host, port: Int = stub.port, sni: String = "shroud.stub", user: String = "admin", spki: String = stub.spki) =
        Intent(RuntimeEnvironment.getApplication(), ShroudVpnService::class.java)
            .setAction("com.velrafen.client.action.START_SHROUD")
            .putExtra("host", host)
            .putExtra("port", port)
            .putExtra("sni", sni)
            .putExtra("user", user)
            .putExtra("psk", psk)
            .putExtra("spki", spki)

    /**
     * Polls every 50 ms for up to 20 s. A timeout reports the current status and last error to
     * show where the connect stopped.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what: ${VpnState.status.value} ${VpnState.lastError.value}")
            Thread.sleep(50)
        }
    }

    @Test
    fun startShroudConnectsEchoesAPacketAndStops() {
        // The transport from the backend stand-in's /api/app/transport.
        val backend = BackendStub.start().apply {
            shroudHost = stub.host; shroudPort = stub.port; shroudUser = "admin"; shroudPsk = psk; shroudSpki = stub.spki
        }
        // The backend is closed by use right after the fetch. The !! fails the test if no fallback
        // transport comes back.
        val shroud = backend.use { runBlocking { ApiClient.getFallbackTransport(it.adminKey, it.baseUrl) } }!!
        val intent = startIntent(shroud.psk, shroud.host, shroud.port, shroud.sni, shroud.user, shroud.spki)
        val controller = Robolectric.buildService(ShroudVpnService::class.java, intent).create().startCommand(0, 1)
        waitFor("connected") { VpnState.status.value.connected }
        // The address the stub assigned in the handshake must appear in the status message.
        val ip = stub.lastAssigned!!
        assertTrue(VpnState.status.value.message, VpnState.status.value.message.contains(ip))

        val stack = StandInTun.peer!!
        // 60 bytes with a first byte of 0x45, an IPv4 header with version 4 and length 5; every
        // other byte is i*7 truncated to a byte.
        val packet = ByteArray(60) { (it * 7).toByte() }.also { it[0] = 0x45 }
        stack.write(ByteBuffer.wrap(packet))
        val back = ByteBuffer.allocate(packet.size)
        // Reads until the buffer is full. Each read must return more than 0, so an end of stream
        // (-1) fails the test instead of looping forever.
        while (back.hasRemaining()) assertTrue(stack.read(back) > 0)
        assertArrayEquals(packet, back.array())

        // The stop goes to the same service instance through onStartCommand, with startId 2.
        controller.get().onStartCommand(Intent().setAction("com.velrafen.client.action.STOP_SHROUD"), 0, 2)
        assertFalse(VpnState.status.value.connected)
        // The tunnel closed its end of the TUN.
        assertEquals(-1, stack.read(ByteBuffer.allocate(16)))
    }

    @Test
    fun wrongPskEndsInTheTunnelsRejection() {
        // A second random key, which cannot match the stub's PSK.
        Robolectric.buildService(ShroudVpnService::class.java, startIntent(ShroudCrypto.hex(ShroudCrypto.random(32))))
            .create().startCommand(0, 1)
        // VpnState is shared by the whole run, so an earlier test's error may still stand there.
        waitFor("the rejection") { VpnState.lastError.value.startsWith("сервер отклонил PSK") }
        assertFalse(VpnState.status.value.connected)
    }

    @Test
    fun stoppingWhileTheServerIsStillBeingReachedEndsTheTunnel() {
        // A server whose accept queue is full: one more connect waits there, up to its 10 s limit.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { full ->
            val queued = mutableListOf<Socket>()
            // Keeps connecting with a 300 ms timeout until one attempt fails; from then on, any
            // further connect to this port stays pending.
            while (runCatching { queued += Socket().apply { connect(full.localSocketAddress, 300) } }.isSuccess) Unit
            val controller = Robolectric.buildService(ShroudVpnService::class.java, startIntent(psk, "127.0.0.1", full.localPort))
                .create().startCommand(0, 1)
            // 500 ms gives the tunnel time to start its own pending connect before the stop
            // arrives.
            Thread.sleep(500)
            controller.get().onStartCommand(Intent().setAction("com.velrafen.client.action.STOP_SHROUD"), 0, 2)
            val end = System.currentTimeMillis() + 3_000
            // The stop must end the "pm-shroud" thread within 3 s, well before the connect's own
            // limit.
            while (Thread.getAllStackTraces().keys.any { it.name == "pm-shroud" }) {
                assertTrue("the tunnel still connects after its stop", System.currentTimeMillis() < end)
                Thread.sleep(50)
            }
            // The queued client sockets are closed before use closes the server socket.
            queued.forEach { it.close() }
        }
    }
}
