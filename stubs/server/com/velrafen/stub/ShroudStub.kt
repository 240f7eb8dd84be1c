// Stand-in for the Shroud VPN endpoint (the fallback tunnel's server), on 127.0.0.1 for tests.
// TLS with a self-signed certificate made at start; the HTTP GET's X-Session auth block checked
// against the PSK; an HTTP 200 and the type-2 frame with an assigned tunnel address; then frames
// both ways, each data frame (type 3) sent back as it came.
package com.velrafen.stub

import com.velrafen.client.shroud.ShroudCrypto
import com.velrafen.client.shroud.ShroudWire
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

/**
 * Opens a TLS listener on a free port, using a key and certificate generated in init. A daemon
 * accept thread hands each socket to its own daemon thread and records it in the synchronized
 * clients list, so close can shut every open connection. Each connection reads headers up to the
 * blank line, then rebuilds the expected auth block from the user, the PSK and the block's own
 * clientRandom and compares the two whole. A missing, undecodable or mismatched X-Session block
 * gets a 403. On a match, the shared counter hands out host numbers from 2 upward, and frames are
 * keyed with ShroudCrypto.deriveKey(psk) until a read or write throws. Frames of any type other
 * than 3 are read and dropped.
 */
class ShroudStub private constructor(private val user: String, private val psk: ByteArray) : Closeable {
    val host = "127.0.0.1"
    private val cert: X509Certificate
    private val server: SSLServerSocket
    private val clients = Collections.synchronizedList(ArrayList<Socket>())
    private val nextHost = AtomicInteger(2)
    val port: Int get() = server.localPort
    /** ShroudCrypto.spkiFingerprint of the certificate the server presents. */
    val spki: String get() = ShroudCrypto.spkiFingerprint(cert)
    /** The tunnel address given to the last client that passed the PSK check. */
    @Volatile var lastAssigned: String? = null
        private set

    init {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        cert = selfSigned(keys.public.encoded, keys.private)
        val pass = CharArray(0)
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("shroud", keys.private, pass, arrayOf(cert))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = ctx.serverSocketFactory.createServerSocket(0, 16, InetAddress.getByName(host)) as SSLServerSocket
        Thread({ acceptLoop() }, "shroud-stub-accept").apply { isDaemon = true }.start()
    }

    private fun acceptLoop() {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (_: Exception) { return }
            clients.add(socket)
            Thread({ serve(socket) }, "shroud-stub-conn").apply { isDaemon = true }.start()
        }
    }

    private fun serve(socket: Socket) {
        try {
            socket.use {
                val input = DataInputStream(socket.getInputStream())
                val out = socket.getOutputStream()
                val headers = readHead(input)
                val session = headers["x-session"]?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
                val clientRandom = session?.let { checkAuth(it) }
                if (clientRandom == null) {
                    out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                    out.flush()
                    return
                }
                val ip = "10.77.0.${nextHost.getAndIncrement()}"
                lastAssigned = ip
                val ipBytes = ip.toByteArray(Charsets.US_ASCII)
                out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nCache-Control: no-store\r\n\r\n".toByteArray())
                val key = ShroudCrypto.deriveKey(psk)
                ShroudWire.writeFrame(out, 2, hmac("shroud/ok".toByteArray() + clientRandom + ipBytes) + ipBytes, key)
                while (true) {
                    val frame = ShroudWire.readFrame(input, key)
                    if (frame.type == 3) ShroudWire.writeFrame(out, 3, frame.payload, key)
                }
            }
        } catch (_: Exception) {
        } finally {
            clients.remove(socket)
        }
    }

    /** Request line and headers up to the blank line; header names lowercased. */
    private fun readHead(input: DataInputStream): Map<String, String> {
        val headers = HashMap<String, String>()
        var first = true
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) return headers
            if (first) { first = false; continue }
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
    }

    private fun readLine(input: DataInputStream): String {
        val sb = StringBuilder()
        while (true) {
            val b = input.readUnsignedByte()
            if (b == '\n'.code) return sb.toString()
            if (b != '\r'.code) sb.append(b.toChar())
        }
    }

    /** The auth block `u16 len | user | clientRandom(32) | mac(32)`: its clientRandom when the user is
     *  ours and the MAC checks out under our PSK, else null. */
    private fun checkAuth(block: ByteArray): ByteArray? {
        if (block.size < 2) return null
        val nameLen = (block[0].toInt() and 0xff shl 8) or (block[1].toInt() and 0xff)
        if (block.size != 2 + nameLen + 64) return null
        val clientRandom = block.copyOfRange(2 + nameLen, 2 + nameLen + 32)
        return clientRandom.takeIf { MessageDigest.isEqual(block, ShroudCrypto.authBlock(user, psk, it)) }
    }

    private fun hmac(data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(psk, "HmacSHA256")); doFinal(data) }

    override fun close() {
        runCatching { server.close() }
        synchronized(clients) { clients.toList() }.forEach { runCatching { it.close() } }
    }

    companion object {
        /** [psk] in hex, as /api/app/transport reports it and ShroudVpnService decodes it. */
        fun start(user: String, psk: String): ShroudStub =
            ShroudStub(user, ByteArray(psk.length / 2) { psk.substring(2 * it, 2 * it + 2).toInt(16).toByte() })

        private fun selfSigned(publicKey: ByteArray, privateKey: java.security.PrivateKey): X509Certificate {
            val name = X500Name("CN=shroud.stub")
            val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
            val now = System.currentTimeMillis()
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(BigInteger.valueOf(now)))
                setSignature(algorithm)
                setIssuer(name)
                setSubject(name)
                setStartDate(Time(Date(now - 3_600_000)))
                setEndDate(Time(Date(now + 86_400_000)))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey))
            }.generateTBSCertificate()
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(privateKey)
                update(tbs.encoded)
                sign()
            }
            val der = DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
            return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
        }
    }
}
