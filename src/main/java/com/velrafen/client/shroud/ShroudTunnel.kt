/*
 * Opens a VPN session over a TCP socket that protect() keeps outside the VPN. The socket is
 * wrapped in TLS whose server certificate is pinned by SPKI fingerprint, and the client
 * authenticates with a pre-shared key carried in an HTTP/1.1 GET header. Once the server returns
 * an encrypted OK frame naming the tunnel address, the establish callback brings up the interface
 * and three threads move packets between the TUN descriptor and encrypted frames on the TLS
 * stream. run() blocks its caller until both bridge threads end, and it rethrows the first error
 * they recorded. close() may be called from any thread: it closes the sockets and the descriptor
 * so that blocked I/O throws.
 */
package com.velrafen.client.shroud

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Base64
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.SocketChannel
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Collections
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class ShroudTunnel(
    private val service: VpnService,
    private val host: String,
    private val user: String,
    private val sni: String,
    private val port: Int,
    private val psk: ByteArray,
    private val expectedSpki: String,
    private val establish: (String) -> ParcelFileDescriptor?,
    private val onStatus: (String) -> Unit,
) {
    /**
     * Once true it stays true; every loop checks it, and errors raised after it is set count as a
     * normal shutdown and are not recorded.
     */
    @Volatile private var closed = false
    private var sslSocket: SSLSocket? = null
    // The plain socket as soon as it exists, so close() ends a connect or handshake still under
    // way; the TLS socket wraps it.
    @Volatile private var plainSocket: Socket? = null
    /**
     * The descriptor returned by establish; both bridge threads use it, and closing it in close()
     * unblocks the TUN read.
     */
    @Volatile
    private var vpnFd: ParcelFileDescriptor? = null

    /** True hard stop: closing either socket/fd causes blocking reads/writes to throw and unwind. */
    fun close() {
        // Set before anything is closed, so bridge threads whose blocked call then throws see a
        // shutdown and record nothing.
        closed = true
        try { sslSocket?.close() } catch (_: Exception) {}
        try { plainSocket?.close() } catch (_: Exception) {}
        try { vpnFd?.close() } catch (_: Exception) {}
    }

    /**
     * Failures before the bridge starts propagate straight to the caller; only socket protection
     * is retried.
     */
    fun run() {
        // 1. Protected TCP socket to the server, then stealth-mimic TLS over it.
        val plain = protectedControlSocket()
        plainSocket = plain
        // close() may have run before the field was set: connect then fails on the closed socket.
        if (closed) plain.close()
        plain.tcpNoDelay = true
        plain.connect(InetSocketAddress(host, port), 10_000)
        // The 15 s read timeout bounds the handshake and authorisation; it is cleared later
        // because keepalives arrive only every 20 s, so a quiet tunnel would otherwise time out.
        plain.soTimeout = 15_000
        onStatus("TLS: соединение установлено")
        // The wrapper is created with autoClose, so closing the TLS socket also closes the plain
        // one.
        val ssl = createSslSocket(plain)
        sslSocket = ssl
        ssl.startHandshake()
        onStatus("TLS: handshake готов")
        // This single key encrypts and decrypts every frame in both directions for the rest of the
        // session.
        val key = ShroudCrypto.deriveKey(psk)

        // 2. HTTP/1.1 GET carrying the PSK auth block in the X-Session header.
        val clientRandom = ShroudCrypto.random(32)
        val session = Base64.encodeToString(ShroudCrypto.authBlock(user, psk, clientRandom), Base64.NO_WRAP)
        val streamPath = "/stream/${ShroudCrypto.hex(ShroudCrypto.random(8))}"
        val request =
            "GET $streamPath HTTP/1.1\r\n" +
            "Host: $host:$port\r\n" +
            "User-Agent: Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36\r\n" +
            "Accept: */*\r\n" +
            "X-Session: $session\r\n" +
            "Connection: keep-alive\r\n" +
            "\r\n"
        ssl.outputStream.write(request.toByteArray())
        ssl.outputStream.flush()

        onStatus("Авторизация пользователя $user…")
        val input = DataInputStream(ssl.inputStream)

        // 3. Check HTTP status, then read encrypted ok/deny frame.
        val status = readHttpStatus(input)
        // Only an HTTP/1.1 200 goes on; for example, "HTTP/1.1 403 Forbidden" or "HTTP/1.0 200 OK"
        // throws with the status line in the message.
        if (!status.startsWith("HTTP/1.1 200")) throw IOException("сервер отклонил PSK ($status)")
        // readHttpStatus has already consumed the blank line after the headers, so this read
        // starts at the first body byte.
        val answer = ShroudWire.readFrame(input, key)
        // Frame type 2 is the server's OK answer.
        if (answer.type != 2 || !ShroudCrypto.verifyOk(psk, clientRandom, answer.payload)) {
            throw IOException("сервер отклонил PSK — проверь пользователя и ключ")
        }
        val tunnelIp = ShroudCrypto.assignedIp(answer.payload) ?: throw IOException("сервер не прислал туннельный IP")
        plain.soTimeout = 0

        // 4. VPN interface.
        onStatus("Авторизован, туннельный IP $tunnelIp")
        val fd = establish(tunnelIp) ?: throw IOException("VpnService.establish() вернул null")
        vpnFd = fd
        // Likewise for a close() that ran while the interface came up: the bridge threads see
        // closed and end at once.
        if (closed) fd.close()
        onStatus("VPN-интерфейс поднят · $tunnelIp")

        // 5. Bridge TUN ↔ encrypted ShroudWire frames (type 3 = data, type 4 = keepalive).
        val out = ssl.outputStream
        // Synchronized because all three threads may add to it; only the first entry is rethrown.
        val errors = Collections.synchronizedList(ArrayList<Throwable>())
        val tunToNet = Thread({
            try {
                val tun = FileInputStream(fd.fileDescriptor)
                // Each read returns one packet of n bytes, which is sent as one type 3 frame; a
                // 60-byte packet becomes a 60-byte payload.
                val buf = ByteArray(2000)
                while (!closed) {
                    val n = tun.read(buf)
                    if (n < 0) throw IOException("TUN закрыт")
                    if (n > 0) ShroudWire.writeFrame(out, 3, buf.copyOfRange(0, n), key)
                }
            } catch (t: Throwable) {
                // The first failure records itself and calls close(), which brings down the other
                // two threads through their own I/O.
                if (!closed) { errors.add(t); close() }
            }
        }, "pm-shroud-tun-to-net")
        val netToTun = Thread({
            try {
                val tun = FileOutputStream(fd.fileDescriptor)
                while (!closed) {
                    val frame = ShroudWire.readFrame(input, key)
                    // Frames of any other type are read and dropped.
                    if (frame.type == 3) tun.write(frame.payload)
                }
            } catch (t: Throwable) {
                if (!closed) { errors.add(t); close() }
            }
        }, "pm-shroud-net-to-tun")
        val keepalive = Thread({
            while (!closed) {
                // run() interrupts this sleep after the bridges end, so the thread stops without
                // waiting out the 20 s.
                try { Thread.sleep(20_000) } catch (_: InterruptedException) { return@Thread }
                if (closed) return@Thread
                try { ShroudWire.writeFrame(out, 4, ByteArray(0), key) }
                catch (t: Throwable) { if (!closed) { errors.add(t); close() } }
            }
        }, "pm-shroud-keepalive")
        tunToNet.start(); netToTun.start(); keepalive.start()
        onStatus("ПОДКЛЮЧЕНО · $tunnelIp · весь трафик через резервный транспорт")

        // keepalive is interrupted but never joined.
        tunToNet.join(); netToTun.join(); keepalive.interrupt()
        // A Throwable that is not an Exception is wrapped in an IOException that carries only its
        // message.
        if (errors.isNotEmpty()) throw errors[0] as? Exception ?: IOException(errors[0].message)
    }

    /** Build, bind, and protect a TCP socket, retrying until [protect] hands off the
     *  descriptor. Tries plain sockets first, then channel-backed ones, with a fresh socket on every attempt. */
    private fun protectedControlSocket(): Socket {
        var last: Exception? = null
        // Four attempts with plain sockets, then four with channel-backed sockets, each 150 ms
        // apart: at most eight tries and about 1.2 s of sleep.
        repeat(4) {
            val socket = Socket()
            try {
                // Bound to port 0, an ephemeral local port, before protect() is asked to exempt
                // it.
                socket.bind(InetSocketAddress(0))
                if (service.protect(socket)) return socket
                last = IOException("protect() вернул false")
            } catch (e: Exception) { last = e }
            try { socket.close() } catch (_: Exception) {}
            try { Thread.sleep(150) } catch (_: InterruptedException) {}
        }
        repeat(4) {
            // If the channel cannot be opened, that attempt is skipped without the 150 ms pause.
            val channel = try { SocketChannel.open() } catch (e: Exception) { last = e; return@repeat }
            val socket = channel.socket()
            try {
                socket.bind(InetSocketAddress(0))
                if (service.protect(socket)) return socket
                last = IOException("protect(channel) вернул false")
            } catch (e: Exception) { last = e }
            try { socket.close() } catch (_: Exception) {}
            try { Thread.sleep(150) } catch (_: InterruptedException) {}
        }
        // Only the most recent failure's message is reported.
        throw IOException("failed to protect control socket: ${last?.message}")
    }

    private fun readHttpStatus(input: DataInputStream): String {
        val first = readAsciiLine(input)
        if (!first.startsWith("HTTP/")) throw IOException("нет HTTP-ответа: $first")
        // An empty line ends the headers; readAsciiLine has already stripped CR, so "\r\n" reads
        // as empty.
        while (readAsciiLine(input).isNotEmpty()) Unit // drain headers
        return first
    }

    private fun readAsciiLine(input: DataInputStream): String {
        val sb = StringBuilder()
        while (true) {
            // Throws EOFException if the server closes mid-line, which aborts run().
            val b = input.readUnsignedByte()
            if (b == '\n'.code) return sb.toString()
            // Each byte maps straight to one char, so 0x41 becomes 'A' and no UTF-8 decoding takes
            // place.
            if (b != '\r'.code) sb.append(b.toChar())
            if (sb.length > 8192) throw IOException("слишком длинный заголовок")
        }
    }

    private fun createSslSocket(plain: Socket): SSLSocket {
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(pinnedTrustManager()), SecureRandom())
        // sni is passed as the peer host of the TLS session, while the connection itself stays on
        // host:port.
        val socket = ctx.socketFactory.createSocket(plain, sni, port, true) as SSLSocket
        val params = SSLParameters()
        if (sni.isNotBlank() && !isIpLiteral(sni)) {
            params.serverNames = listOf(SNIHostName(sni))
        }
        params.applicationProtocols = arrayOf("http/1.1")
        socket.sslParameters = params
        // Restrict to Chrome's cipher suite list where the device TLS layer supports it.
        val chrome = listOf(
            "TLS_AES_128_GCM_SHA256",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        )
        try {
            // Suites are kept in list order and limited to those the socket already enables; if
            // none overlap, the defaults stay.
            val supported = socket.enabledCipherSuites.toSet()
            val selected = chrome.filter(supported::contains)
            if (selected.isNotEmpty()) socket.enabledCipherSuites = selected.toTypedArray()
        } catch (_: Exception) {
            // Keep Android's defaults if this device/provider exposes a stricter subset.
        }
        return socket
    }

    private fun isIpLiteral(value: String): Boolean =
        value.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")) || value.contains(':')

    private fun pinnedTrustManager(): X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        // Trust rests on the first certificate alone: its SPKI fingerprint must equal expectedSpki
        // after trimming, ignoring letter case.
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val certificate = chain?.firstOrNull() ?: throw CertificateException("empty certificate chain")
            val observed = ShroudCrypto.spkiFingerprint(certificate)
            if (!observed.equals(expectedSpki.trim(), ignoreCase = true)) {
                throw CertificateException("SPKI mismatch: $observed")
            }
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
