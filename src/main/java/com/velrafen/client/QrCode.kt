/*
 * Reads scanned QR text two ways: as an http(s) link reduced to its scheme, host and port, or as a
 * login token, and also draws text as a black-and-white QR bitmap. The object keeps no state. Each
 * function catches any Throwable: baseFromLink and bitmap then return null, while extractToken
 * falls back to its raw-token check.
 */
package com.velrafen.client

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Locale

/**
 * Разбор «диплинка» QR-входа и генерация QR в виде Bitmap.
 * URL вида <APP_URL>/qr/<token>.
 */
object QrCode {

    /** База (scheme://host[:port]) из http(s)-ссылки. */
    fun baseFromLink(raw: String): String? {
        return try {
            val uri = Uri.parse(raw.trim())
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
            if (scheme != "http" && scheme != "https") return null
            val host = uri.host ?: return null
            val port = if (uri.port > 0) ":" + uri.port else ""
            "$scheme://$host$port"
        } catch (_: Throwable) {
            null
        }
    }

    /** Достаёт токен из диплинка. Поддерживает proxymanager://…?token= и APP_URL/qr/<t>. */
    fun extractToken(raw: String): String? {
        val s = raw.trim()
        if (s.isBlank()) return null
        try {
            val uri = Uri.parse(s)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            when {
                scheme == "proxymanager" -> {
                    // proxymanager://…?token=...
                    return uri.getQueryParameter("token")?.trim()?.takeIf { it.isNotBlank() }
                }
                scheme == "http" || scheme == "https" -> {
                    val segs = uri.pathSegments ?: emptyList()
                    // The token is the segment after the first "qr", e.g. /app/qr/abc gives abc; a
                    // trailing "qr" returns null, and no "qr" falls through.
                    val qrIndex = segs.indexOf("qr")
                    if (qrIndex >= 0) return segs.getOrNull(qrIndex + 1)?.trim()?.takeIf { it.isNotBlank() }
                }
            }
        } catch (_: Throwable) { /* ниже — fallback */ }

        // Сырой токен: короткая строка без пробелов и без схемы.
        return if (s.length in 12..200 && !s.any { it.isWhitespace() } && !s.contains("://")) s else null
    }

    /** Генерация QR-кода (чёрно-белая битовая матрица). */
    fun bitmap(text: String, size: Int = 720): Bitmap? {
        return try {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 2
            )
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            val pixels = IntArray(size * size)
            for (y in 0 until size) {
                val off = y * size
                for (x in 0 until size) {
                    // The matrix is read as [x, y] and pixels are stored row by row, so pixel (x,
                    // y) sits at y*size+x.
                    pixels[off + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        } catch (_: Throwable) {
            null
        }
    }
}
