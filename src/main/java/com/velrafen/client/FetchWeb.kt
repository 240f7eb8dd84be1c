/*
 * Builds a one-line diagnostic summary of an HTTP GET. fetchWebForDiagnostics hands its client and
 * url straight to fetchWeb, which returns either a summary of the response or a description of the
 * error, never an exception.
 */
package com.velrafen.client

import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Загружает страницу по url через переданный клиент для диагностики. */
internal suspend fun fetchWebForDiagnostics(
    scope: CoroutineScope,
    directHttp: OkHttpClient,
    url: String,
): String = fetchWeb(directHttp, url)

internal fun fetchWeb(client: OkHttpClient, url: String): String {
    // Any failure, from a malformed url to a network error, becomes "error:<exception
    // class>:<message>".
    return runCatching {
        val req = Request.Builder()
            .url(url)
            .get()
            .header("Cache-Control", "no-cache")
            .header("User-Agent", "ProxyManagerDiag/1.6.42")
            .build()
        // execute() blocks the calling thread. use closes the response after the summary is built.
        client.newCall(req).execute().use { resp: Response ->
            val body = resp.body?.string().orEmpty()
            // len counts the whole body, but the preview collapses each run of whitespace to one
            // space and keeps at most 140 characters. For example, a 2000-character page gives
            // len=2000 with a 140-character body. final is the URL after any redirects.
            val normalized = body.replace(Regex("\\s+"), " ").take(140)
            "code=${resp.code} final=${resp.request.url} ct=${resp.header("content-type").orEmpty()} len=${body.length} body=${normalized}"
        }
    }.getOrElse { "error:${it::class.java.simpleName}:${it.message}" }
}
