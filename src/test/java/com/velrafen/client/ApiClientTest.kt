package com.velrafen.client

import com.velrafen.stub.BackendStub
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
}
