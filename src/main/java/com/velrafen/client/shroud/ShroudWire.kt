package com.velrafen.client.shroud

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Shroud frames after the handshake, both ways:
 * `u16 length | nonce (12) | AES-GCM(key, nonce, type (1) | payload) with its 16-byte tag`,
 * length counting nonce and ciphertext. The nonce is random per frame; the type is inside the
 * authenticated part. Types: 2 = auth OK, 3 = one IP packet, 4 = keepalive.
 */
object ShroudWire {
    class Frame(val type: Int, val payload: ByteArray)

    private const val NONCE_LEN = 12
    private const val TAG_BITS = 128
    private const val MAX_BODY = 0xffff

    /** Writes one whole frame. Calls on the same stream are serialised, so frames from several
     *  threads never interleave. */
    fun writeFrame(out: OutputStream, type: Int, payload: ByteArray, key: SecretKey) {
        val nonce = ShroudCrypto.random(NONCE_LEN)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        val sealed = cipher.doFinal(byteArrayOf(type.toByte()) + payload)
        val length = NONCE_LEN + sealed.size
        if (length > MAX_BODY) throw IOException("кадр слишком велик: ${payload.size} байт")
        val frame = byteArrayOf((length ushr 8).toByte(), length.toByte()) + nonce + sealed
        synchronized(out) {
            out.write(frame)
            out.flush()
        }
    }

    fun readFrame(input: DataInputStream, key: SecretKey): Frame {
        val length = input.readUnsignedShort()
        if (length < NONCE_LEN + TAG_BITS / 8 + 1) throw IOException("короткий кадр: $length байт")
        val body = ByteArray(length)
        input.readFully(body)
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, body, 0, NONCE_LEN))
            cipher.doFinal(body, NONCE_LEN, length - NONCE_LEN)
        } catch (e: GeneralSecurityException) {
            throw IOException("кадр не прошёл проверку ключом", e)
        }
        return Frame(plain[0].toInt() and 0xff, plain.copyOfRange(1, plain.size))
    }
}
