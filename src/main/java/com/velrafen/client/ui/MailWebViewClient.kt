/*
 * Drives the mail WebView's navigation and recovery: URLs flagged by MailWebViewIssues are
 * replaced with a load of the current login URL, and the session-expired callback fires first when
 * isSessionErr matches. Page start and finish update Compose state shared with the hosting UI
 * (loading, failed, blankDetected, lastLoadedUrl, lastProbe) and send diagnostics through
 * viewModel.reportMailDiag. After each non-error page finishes, it injects visibility CSS, probes
 * the DOM several times for a blank render and prefills the login username. Load, HTTP, SSL and
 * renderer failures clear loading and set failed to a user-facing message. Callbacks and URLs are
 * read through State holders at call time, so the newest values from the caller are used.
 */
package com.velrafen.client.ui

import android.net.Uri
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velrafen.client.MainViewModel

/**
 * All state is owned by the caller and is read or written from WebView callbacks on the main
 * thread, so the UI sees changes through recomposition. softwareTried is never reset in this
 * class, so the software-layer reload happens at most once for each value holder passed in.
 */
internal class MailWebViewClient(
    private val failed: androidx.compose.runtime.MutableState<String?>,
    private val latestOnSessionExpired: androidx.compose.runtime.State<() -> Unit>,
    private val latestLoginUrl: androidx.compose.runtime.State<String>,
    private val blankDetected: androidx.compose.runtime.MutableState<Boolean>,
    private val viewModel: MainViewModel,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val latestOnUrlChange: androidx.compose.runtime.State<(String) -> Unit>,
    private val lastLoadedUrl: androidx.compose.runtime.MutableState<String>,
    private val hideSessionExpiredJs: String,
    private val lastProbe: androidx.compose.runtime.MutableState<String>,
    private val softwareTried: androidx.compose.runtime.MutableState<Boolean>,
    private val latestPrefillEmail: androidx.compose.runtime.State<String>,
) : WebViewClient() {

    /**
     * Returns true to cancel the navigation only when one of the two error checks matches, loading
     * latestLoginUrl instead; any other URL returns false so WebView loads it itself. failed is
     * cleared so an error banner does not cover the login page.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString()
        return when {
            MailWebViewIssues.isSessionErr(url) -> {
                failed.value = null
                // Each call is wrapped separately, so a throwing callback cannot stop the redirect
                // on the next line.
                runCatching { latestOnSessionExpired.value.invoke() }
                runCatching { view?.loadUrl(latestLoginUrl.value) }
                true
            }
            MailWebViewIssues.isAnyWebmailErr(url) -> {
                failed.value = null
                runCatching { view?.loadUrl(latestLoginUrl.value) }
                true
            }
            else -> false
        }
    }

    /**
     * The error checks repeat here so an error URL that reaches page start without passing through
     * shouldOverrideUrlLoading, such as one loaded with loadUrl, is still redirected; stopLoading
     * runs before loadUrl so the error page stops loading.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        // Clearing both flags at every start lets a retry hide the previous error and blank state.
        failed.value = null
        blankDetected.value = false
        // Report page start for diagnostics
        runCatching { viewModel.reportMailDiag("page_started url=${url.orEmpty()}") }
        when {
            MailWebViewIssues.isSessionErr(url) -> {
                runCatching { latestOnSessionExpired.value.invoke() }
                runCatching { view?.stopLoading() }
                runCatching { view?.loadUrl(latestLoginUrl.value) }
                // Returning early leaves loading untouched and keeps the error URL out of
                // lastLoadedUrl and the URL callback.
                return
            }
            MailWebViewIssues.isAnyWebmailErr(url) -> {
                runCatching { view?.stopLoading() }
                runCatching { view?.loadUrl(latestLoginUrl.value) }
                return
            }
        }
        loading.value = true
        if (!url.isNullOrBlank()) {
            latestOnUrlChange.value.invoke(url)
            lastLoadedUrl.value = url
        }
    }

    /**
     * Runs, in order, error redirect, URL reporting, script injection, blank probing, login
     * prefill and cookie flush; the early returns mean an error page gets none of the injections.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        loading.value = false
        runCatching { viewModel.reportMailDiag("page_finished url=${url.orEmpty()}") }
        when {
            MailWebViewIssues.isSessionErr(url) -> {
                runCatching { latestOnSessionExpired.value.invoke() }
                runCatching { view?.loadUrl(latestLoginUrl.value) }
                return
            }
            MailWebViewIssues.isAnyWebmailErr(url) -> {
                runCatching { view?.loadUrl(latestLoginUrl.value) }
                return
            }
        }
        if (!url.isNullOrBlank()) {
            latestOnUrlChange.value.invoke(url)
            lastLoadedUrl.value = url
        }
        // The caller's script runs on every non-error page, before the visibility override.
        runCatching { view?.evaluateJavascript(hideSessionExpiredJs, null) }
        // Inject a CSS override that forces the page body and form controls to be visible and readable.
        val forceVisibleJs =
            "(function(){try{\n" +
                "  var id='pm-force-visible';\n" +
                "  var old=document.getElementById(id); if(old) old.remove();\n" +
                "  var st=document.createElement('style'); st.id=id;\n" +
                "  st.textContent='html,body{background:#f4f7fb !important;color:#111827 !important;min-height:100% !important;height:auto !important;-webkit-text-fill-color:initial !important;} body{opacity:1 !important;visibility:visible !important;} input,button,select,textarea{color:#111827 !important;background:#fff !important;-webkit-text-fill-color:#111827 !important;}';\n" +
                "  (document.head||document.documentElement).appendChild(st);\n" +
                "  try{document.documentElement.style.background='#f4f7fb';document.body.style.background='#f4f7fb';document.body.style.color='#111827';document.body.style.visibility='visible';document.body.style.opacity='1';}catch(e){}\n" +
                "}catch(e){}})();"
        // The style element has a fixed id and the script removes any older copy first, so the
        // three runs leave a single override in the page.
        runCatching { view?.evaluateJavascript(forceVisibleJs, null) }
        // Re-apply shortly after.
        view?.postDelayed({ runCatching { view.evaluateJavascript(forceVisibleJs, null) } }, 800)
        // The repeats at 800 ms and 2 s cover styles the page applies after onPageFinished has
        // fired.
        view?.postDelayed({ runCatching { view.evaluateJavascript(forceVisibleJs, null) } }, 2_000)
        // Collects page metrics as JSON inside the page, then pulls each field out with a regex
        // instead of a JSON parser, keeps the first 240 characters in lastProbe and logs every
        // field.
        fun checkBlank() {
            runCatching {
                view?.evaluateJavascript(
                    "(function(){try{var de=document.documentElement;var b=document.body;" +
                        "var t=(b?(b.innerText||b.textContent||''):'').trim();" +
                        "var html=(de?de.outerHTML:'')||'';" +
                        // Extra signals: body colours and layout visibility.
                        "var bg='';var fg='';var lay='';try{var cs=b?getComputedStyle(b):null;bg=cs?cs.backgroundColor:'';fg=cs?cs.color:'';var l=document.querySelector('#layout,#layout-content,.task-login,#login-form,form');" +
                        "if(l){var ls=getComputedStyle(l);lay=ls.display+'/'+ls.visibility+'/'+ls.opacity;}else{lay='no-layout';}}catch(e){}" +
                        "return JSON.stringify({len:html.length,text:t.length,title:(document.title||''),ready:(document.readyState||''),bg:bg,fg:fg,href:(location.href||''),child:(b?b.childElementCount:0),lay:lay});" +
                        "}catch(e){return JSON.stringify({err:String(e)});}})();",
                ) { result ->
                    // WebView returns a JSON-encoded string; unescape minimal layers
                    val raw = result?.trim()?.removeSurrounding("\"")?.replace("\\\"", "\"")?.replace("\\\\", "\\").orEmpty()
                    // evaluateJavascript hands back the returned string JSON-encoded once more, so
                    // the outer quotes are stripped and escaped quotes and backslashes are
                    // unescaped to reach the inner object.
                    lastProbe.value = raw.take(240)
                    // -1 means the field was absent, as when the script returned only err; -1
                    // passes the <= 0 tests below but fails htmlLen in 0..300, so an error result
                    // is never judged blank.
                    val textLen = Regex("\"text\"\\s*:\\s*(\\d+)").find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: -1
                    val htmlLen = Regex("\"len\"\\s*:\\s*(\\d+)").find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: -1
                    val ready = Regex("\"ready\"\\s*:\\s*\"([^\"]*)\"").find(raw)?.groupValues?.getOrNull(1).orEmpty()
                     val child = Regex("\"child\"\\s*:\\s*(\\d+)").find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: -1
                     val bg = Regex("\"bg\"\\s*:\\s*\"([^\"]*)\"").find(raw)?.groupValues?.getOrNull(1).orEmpty()
                     val fg = Regex("\"fg\"\\s*:\\s*\"([^\"]*)\"").find(raw)?.groupValues?.getOrNull(1).orEmpty()
                     val title = Regex("\"title\"\\s*:\\s*\"([^\"]*)\"").find(raw)?.groupValues?.getOrNull(1).orEmpty()
                     val lay = Regex("\"lay\"\\s*:\\s*\"([^\"]*)\"").find(raw)?.groupValues?.getOrNull(1).orEmpty()
                     runCatching { viewModel.reportMailDiag("probe ready=${ready} html=${htmlLen} text=${textLen} child=${child} lay=${lay} bg=${bg} fg=${fg} title=${title} url=${url.orEmpty()}") }
                     // Blank only when there is no text, no child elements and almost no markup.
                     if (ready != "loading" && textLen <= 0 && child <= 0 && htmlLen in 0..300) {
                        // Try one-shot software reload first
                        if (view != null && !softwareTried.value) {
                            // Example: ready=complete, text=0, child=0, len=120 counts as blank;
                            // the first time, the view switches to a software layer and reloads,
                            // and since the flag is set before the reload, a blank probe on the
                            // reloaded page sets blankDetected instead of reloading again.
                            softwareTried.value = true
                            runCatching { viewModel.reportMailDiag("blank_detected -> software_reload") }
                            runCatching { view.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null) }
                            runCatching { view.reload() }
                            // Leaves only the result lambda, so this probe does not set
                            // blankDetected.
                            return@evaluateJavascript
                        }
                        blankDetected.value = true
                        runCatching { viewModel.reportMailDiag("blank_detected final") }
                    } else {
                        // Any non-blank probe clears the flag, so a later probe can undo an
                        // earlier blank verdict.
                        if (blankDetected.value) blankDetected.value = false
                    }
                }
            }
        }
        // Probe now and again later while the page is not loading.
        checkBlank()
        // loading is read when each delay fires, so probes are skipped while a newer load is
        // running, when the page would look blank.
        view?.postDelayed({ if (loading.value == false) checkBlank() }, 1_200)
        view?.postDelayed({ if (loading.value == false) checkBlank() }, 3_000)
        view?.postDelayed({ if (loading.value == false) checkBlank() }, 5_500)
        // On the login page (_task=login) or a blank URL, prefill the username field
        runCatching {
            // A null URL becomes empty and so also gets the prefill.
            val lowerUrl = (url ?: "").lowercase()
            if (lowerUrl.contains("_task=login") || lowerUrl.isBlank()) {
                // Backslashes are escaped before single quotes so the address fits a single-quoted
                // JavaScript literal without the added escapes being doubled.
                val mail = latestPrefillEmail.value.replace("\\", "\\\\").replace("'", "\\'")
                if (mail.isNotBlank()) {
                    // The script fills the username only when the field is empty, so typed text is
                    // not replaced, fires input and change events so page scripts see the value,
                    // then focuses the password field.
                    val js =
                        "(function(){try{var u=document.querySelector('input[name=\\\"_user\\\"],#rcmloginuser,input#user,input[name=\\\"user\\\"],input[type=\\\"text\\\"]'); if(u && !u.value){u.value='$mail'; u.dispatchEvent(new Event('input',{bubbles:true})); u.dispatchEvent(new Event('change',{bubbles:true}));} var p=document.querySelector('input[name=\\\"_pass\\\"],#rcmloginpwd,input[type=\\\"password\\\"]'); if(p){try{p.focus();}catch(e){} } }catch(e){}})();"
                    view?.evaluateJavascript(js, null)
                    // Retries at 400 ms and 1.2 s cover a login form rendered after
                    // onPageFinished; the empty-field check stops them from overwriting anything.
                    view?.postDelayed({ runCatching { view.evaluateJavascript(js, null) } }, 400)
                    view?.postDelayed({ runCatching { view.evaluateJavascript(js, null) } }, 1_200)
                }
            }
        }
        // Persist cookies (best-effort)
        runCatching { CookieManager.getInstance().flush() }
    }

    /**
     * A null request counts as a main-frame failure; subresource errors are ignored so a failed
     * image or script does not show the error screen. A blank description falls back to a fixed
     * message.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request == null || request.isForMainFrame) {
            loading.value = false
            val desc = error?.description?.toString() ?: ""
            val msg = if (desc.isBlank()) "Не удалось загрузить веб-почту" else desc
            failed.value = msg
            runCatching { viewModel.reportMailDiag("main_error url=${request?.url} msg=$msg") }
        }
    }

    /**
     * Only main-frame responses with status 400 or above set failed; a missing response gives code
     * 0 and is ignored. Example: 503 with reason Service Unavailable puts "HTTP 503 Service
     * Unavailable" in the message.
     */
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        if (request?.isForMainFrame == true) {
            val code = errorResponse?.statusCode ?: 0
            if (code >= 400) {
                loading.value = false
                val reason = errorResponse?.reasonPhrase ?: ""
                failed.value =
                    "Ошибка загрузки почты (HTTP $code${if (reason.isNotBlank()) " $reason" else ""}). Нажмите «Повторить» или «Сброс (кэш)»."
                runCatching { viewModel.reportMailDiag("http_error code=$code url=${request?.url}") }
            }
        }
    }

    /**
     * The host is parsed only for the diagnostic line and does not change the outcome; a parse
     * failure gives an empty host.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        val failedUrl = error?.url ?: ""
        val host = runCatching { Uri.parse(failedUrl).host ?: "" }.getOrDefault("")
        runCatching { viewModel.reportMailDiag("ssl_error host=$host err=${error?.primaryError} url=$failedUrl") }
        // A certificate error ends the load on every host, the app's own mail hosts included.
        handler?.cancel()
        loading.value = false
        failed.value = "Ошибка безопасности соединения: ${error?.primaryError ?: "SSL"}"
    }

    /**
     * Every HTTP authentication challenge is cancelled, so a page behind basic or digest auth
     * fails instead of prompting.
     */
    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
        runCatching { handler?.cancel() }
    }

    /**
     * Returning true tells WebView the renderer loss was handled, so the app process keeps
     * running; failed carries the crash flag and renderer priority for the retry prompt.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        loading.value = false
        failed.value =
            "WebView процесс завершился (crash=${detail?.didCrash()}, priority=${detail?.rendererPriorityAtExit()}). Нажмите «Повторить»."
        runCatching { viewModel.reportMailDiag("render_gone crash=${detail?.didCrash()}") }
        return true
    }
}
