package com.velrafen.client.shroud

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The Shroud handshake and key material, on the platform's own crypto (HMAC-SHA256, SHA-256, AES).
 *
 * - Auth block (the X-Session header, before base64): `u16 len | user (UTF-8) | clientRandom (32) |
 *   HMAC-SHA256(psk, "shroud/auth" | u16 len | user | clientRandom)`. The server recomputes the MAC with its PSK.
 * - OK payload (the type-2 frame): `HMAC-SHA256(psk, "shroud/ok" | clientRandom | ip) (32) | ip (ASCII)`,
 *   so the answer is bound to this handshake's clientRandom and only a holder of the PSK can give it.
 * - Frame key: AES-256 key = HMAC-SHA256(psk, "shroud/wire"); the frames themselves are ShroudWire's.
 * - SPKI fingerprint: lowercase hex SHA-256 of the certificate's SubjectPublicKeyInfo (DER).
 */
object ShroudCrypto {
    private const val MAC_LEN = 32
    private val rng = SecureRandom()

    fun deriveKey(psk: ByteArray): SecretKey =
        SecretKeySpec(hmac(psk, "shroud/wire".toByteArray()), "AES")

    fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    fun authBlock(user: String, psk: ByteArray, clientRandom: ByteArray): ByteArray {
        val name = user.toByteArray(Charsets.UTF_8)
        val body = ByteArrayOutputStream().apply {
            write(name.size ushr 8 and 0xff)
            write(name.size and 0xff)
            write(name)
            write(clientRandom)
        }.toByteArray()
        return body + hmac(psk, "shroud/auth".toByteArray() + body)
    }

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun verifyOk(psk: ByteArray, clientRandom: ByteArray, payload: ByteArray): Boolean {
        if (payload.size <= MAC_LEN) return false
        val ip = payload.copyOfRange(MAC_LEN, payload.size)
        val expected = hmac(psk, "shroud/ok".toByteArray() + clientRandom + ip)
        return MessageDigest.isEqual(expected, payload.copyOfRange(0, MAC_LEN))
    }

    fun assignedIp(payload: ByteArray): String? {
        if (payload.size <= MAC_LEN) return null
        return String(payload, MAC_LEN, payload.size - MAC_LEN, Charsets.US_ASCII).trim().ifEmpty { null }
    }

    fun spkiFingerprint(cert: X509Certificate): String =
        hex(MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded))

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }
}
