/*
 * Builds MainViewModel directly on Robolectric's Application against a BackendStub started fresh
 * for each test. It covers key, phone-code and QR sign-in, the server error path, and the key
 * persisted for a later view model. setUp swaps the default ProxySelector and tearDown restores it
 * after closing the stub. waitFor polls a condition and drains the main looper each round, so work
 * the view model posts there can finish. It fails after 15 s.
 */
package com.velrafen.client

import android.os.Looper
import com.velrafen.stub.BackendStub
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The real view model against the backend stand-in: the sign-in paths, refresh and the stored key. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private lateinit var stub: BackendStub
    /**
     * This holds the previous default, possibly null, for tearDown to put back.
     */
    private var savedSelector: ProxySelector? = null

    @Before
    fun setUp() {
        // The view model's start-up manifest refresh names fixed outside addresses: anything not on
        // loopback goes to a SOCKS proxy at 127.0.0.1:9, where nothing listens.
        savedSelector = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == "127.0.0.1" || uri.host == "localhost") listOf(Proxy.NO_PROXY)
                else listOf(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 9)))

            // Failed connections are ignored here; they surface only as errors from the connection
            // attempt itself.
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = Unit
        })
        stub = BackendStub.start()
    }

    @After
    fun tearDown() {
        stub.close()
        ProxySelector.setDefault(savedSelector)
    }

    /**
     * Each call makes a separate view model on the same Application, so a later one sees whatever
     * an earlier one stored.
     */
    private fun newViewModel() = MainViewModel(RuntimeEnvironment.getApplication())

    private fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            // idle runs queued main-looper tasks, while the sleep gives the backend and background
            // threads real time to answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun keySignInFillsTheStateAndTheKeyIsStoredForTheNextViewModel() {
        val key = stub.createClient("Иван", "+79991112233")
        val vm = newViewModel()
        // The key is passed with spaces around it. The assertion below expects the bare key, so
        // login must trim it.
        vm.login(" $key ", stub.baseUrl)
        waitFor("the state") { vm.state.value?.client != null && !vm.isLoading.value }
        assertEquals(key, vm.key.value)
        assertEquals("Иван", vm.state.value?.client?.name)

        // A second view model, given nothing, must load the stored key and base URL and then
        // refresh the client by itself.
        val next = newViewModel()
        assertEquals(key, next.key.value)
        assertEquals(stub.baseUrl, next.baseUrl.value)
        waitFor("the refresh of the stored key") { next.state.value?.client?.name == "Иван" }
    }

    @Test
    fun wrongKeyShowsTheServersErrorAndStoresNothing() {
        val vm = newViewModel()
        vm.login("no-such-key", stub.baseUrl)
        waitFor("the error") { vm.error.value != null && !vm.isLoading.value }
        assertEquals("Недействительный ключ", vm.error.value)
        // After a rejected key, both this view model and a fresh one report an empty key, so
        // nothing was persisted.
        assertEquals("", vm.key.value)
        assertEquals("", newViewModel().key.value)
    }

    @Test
    fun phoneAndCodeSignIn() {
        stub.createClient("Пётр", "+79995556677")
        val vm = newViewModel()
        // The number is given as "8 (999) 555-66-77". The stub is then asked for the code of
        // "+79995556677", so the request must reach it in that normalised form.
        vm.requestAuthCode("8 (999) 555-66-77", stub.baseUrl)
        waitFor("the code step") { vm.authStage.value == "code" }
        vm.verifyAuthCode(stub.codeFor("+79995556677")!!)
        waitFor("the key") { vm.key.value.isNotBlank() }
        waitFor("the state") { vm.state.value?.client?.name == "Пётр" }
        // After a successful code step, authStage returns to "phone".
        assertEquals("phone", vm.authStage.value)
    }

    @Test
    fun qrLinkSignsInOnTheLinksServer() {
        stub.createClient("Анна", "+79990001122")
        val ticket = runBlocking {
            // Anna's id is looked up through the admin client list, and a QR ticket is made for
            // it.
            val id = ApiClient.adminClients(stub.adminKey, stub.baseUrl).clients.first { it.name == "Анна" }.id
            ApiClient.adminQr(stub.adminKey, stub.baseUrl, id)
        }
        val vm = newViewModel()
        vm.loginWithQr(ticket.url)
        waitFor("the QR sign-in") { vm.key.value.isNotBlank() && !vm.qrBusy.value }
        // No base URL is passed to loginWithQr, yet the view model ends on the stub's URL, so it
        // is taken from the ticket link.
        assertEquals(stub.baseUrl, vm.baseUrl.value)
        waitFor("the state") { vm.state.value?.client?.name == "Анна" }
    }
}
