package com.velrafen.client

import com.velrafen.stub.BackendStub
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val stub = BackendStub.start()

    @After
    fun stop() = stub.close()

    private fun apiError(block: suspend () -> Unit): String = try {
        runBlocking { block() }
        fail("no ApiException"); ""
    } catch (e: ApiException) {
        e.message.orEmpty()
    }

    @Test
    fun getCarriesKeyAndPostCarriesJsonBody() = runBlocking {
        val key = stub.createClient("Анна", "+79990000002")
        assertEquals("Анна", ApiClient.getState(key, stub.baseUrl).client?.name)
        ApiClient.sendSupport(key, stub.baseUrl, "Нет соединения")
        assertTrue(ApiClient.getSupport(key, stub.baseUrl).any { it.body == "Нет соединения" })
    }

    @Test
    fun executeTurnsErrorRepliesIntoApiException() {
        // {"ok":false,"error":"…"} from the server: its text.
        assertEquals("Недействительный ключ", apiError { ApiClient.getState("wrong-key", stub.baseUrl) })
        // A non-JSON error status: "HTTP <code>".
        MockWebServer().use { plain ->
            plain.enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"))
            assertEquals("HTTP 502", apiError { ApiClient.getState("k", plain.url("/").toString().trimEnd('/')) })
        }
    }

    @Test
    fun aNumberTheReplyLeavesOutReadsAsZero() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"plans":[{"id":1,"name":"Мини"}]}"""))
            server.enqueue(MockResponse().setBody("""{"ok":true,"client":{"name":"Анна"}}"""))
            val base = server.url("/").toString().trimEnd('/')
            runBlocking {
                assertEquals(0.0, ApiClient.mailPlansVpn(base).single().price, 0.0)
                assertEquals(0.0, ApiClient.getState("k", base).client!!.balance, 0.0)
            }
        }
    }

    /** The mirror failover last found working; its host (here loopback) then counts as the service's. */
    private fun workingMirror(base: String?) =
        ApiClient::class.java.getDeclaredField("workingBase").apply { isAccessible = true }.set(null, base)

    private fun loopbackServer() = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @Test
    fun aPostThatReachedAMirrorIsNotSentToAnother() {
        val key = stub.createClient("Олег", "+79990000003")
        // The working mirror reads the request and drops the connection, as after a read timeout.
        loopbackServer().use { dropping ->
            dropping.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
            workingMirror("http://127.0.0.1:${dropping.port}")
            try {
                assertTrue(runCatching { runBlocking { ApiClient.sendSupport(key, stub.baseUrl, "Не работает") } }.isFailure)
            } finally {
                workingMirror(null)
            }
            assertEquals(1, dropping.requestCount)
            // The stand-in, the next mirror, never got the message a second time.
            assertTrue(runBlocking { ApiClient.getSupport(key, stub.baseUrl) }.none { it.body == "Не работает" })
        }
    }

    @Test
    fun aMirrorThatNeverAnswersHoldsAProbeOnlyForItsLimit() {
        loopbackServer().use { silent ->
            repeat(2) { silent.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)) }
            val bases = listOf("http://127.0.0.1:${silent.port}", stub.baseUrl)
            // ApiClient's own probe, which failover runs while a request waits, and ProbeBest.
            val own = ApiClient::class.java.getDeclaredMethod("probeBest", List::class.java).apply { isAccessible = true }
            for (probe in listOf({ own.invoke(ApiClient, bases) }, { ApiClient.probeBest(bases) })) {
                val started = System.currentTimeMillis()
                assertEquals(stub.baseUrl, probe())
                assertTrue(System.currentTimeMillis() - started < 8_000)
            }
        }
    }
}
