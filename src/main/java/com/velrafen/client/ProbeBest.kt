package com.velrafen.client

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Probes GET /api/app_version on every base in parallel; returns the first base
 *  that answers successfully within 4 s, or null. */
fun ApiClient.probeBest(bases: List<String>): String? = runBlocking {
    // Zero or one base leaves nothing to race: an empty list gives null, a single base is returned
    // untested.
    if (bases.size <= 1) return@runBlocking bases.firstOrNull()
    // complete() only takes the first success; later successes are ignored.
    val winner = kotlinx.coroutines.CompletableDeferred<String>()
    val jobs = bases.map { base ->
        launch(Dispatchers.IO) {
            // Errors are swallowed so that one failing base cannot cancel its siblings inside
            // runBlocking.
            runCatching {
                val url = ApiClient.canonicalBase(base).toHttpUrl().newBuilder()
                    .addPathSegment("api").addPathSegment("app_version").build()
                val req = okhttp3.Request.Builder().url(url).header(ApiClient.NO_FAILOVER_HEADER, "1").get().build()
                // Cancelling cannot stop a blocking call, so the call itself ends at 4 s.
                val call = ApiClient.httpClient.newCall(req)
                call.timeout().timeout(ApiClient.PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                call.execute().use { r ->
                    if (r.isSuccessful) winner.complete(base)
                }
            }
        }
    }
    val best = withTimeoutOrNull(ApiClient.PROBE_TIMEOUT_MS) { winner.await() }
    // runBlocking waits for its children, so leftover probes are cancelled after a winner or
    // timeout.
    jobs.forEach { it.cancel() }
    best
}
