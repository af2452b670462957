package financial.atomic.muppet

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import financial.atomic.bridge.EmitterProvider
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One web page of a Browser: its WebView, and the page's life as events (started, visible,
 * locationchange and hostblocked with the URL, domchange, finished). Written from its callers in
 * the transact SDK. The WebView is used on the main thread only; no call waits on a WebView
 * callback, which a WebView without a page may never make.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class Page(browser: Browser, val view: WebView) : Emitter<Any>() {
    enum class Event { started, visible, locationchange, domchange, finished, hostblocked }

    private val scope = CoroutineScope(Dispatchers.Main.immediate)
    private val userScripts = arrayListOf<String>()
    private var hostAllowList: List<String>? = null
    private var finished = false

    init {
        prepare(true)
        view.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                finished = false
                userScripts.forEach { view.evaluateJavascript(it, null) }
                fire(Event.started, url)
            }

            override fun onPageCommitVisible(view: WebView, url: String?) = fire(Event.visible, url)

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) =
                fire(Event.locationchange, url)

            override fun onPageFinished(view: WebView, url: String?) {
                finished = true
                view.evaluateJavascript(DOM_OBSERVER, null)
                fire(Event.finished, url)
            }

            // With an allow list, a link to any other host is blocked and reported.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val blocked = hostAllowList?.contains(request.url.host) == false
                if (blocked) fire(Event.hostblocked, request.url.toString())
                return blocked
            }
        }
        view.addJavascriptInterface(object {
            @JavascriptInterface
            fun change() = fire(Event.domchange, null)
        }, "MuppetDom")
    }

    private fun fire(type: Event, data: Any?) {
        scope.launch { emit(type, data) }
    }

    /** Lets the page run scripts and keep DOM storage. */
    fun prepare(javaScript: Boolean) {
        view.settings.javaScriptEnabled = javaScript
        view.settings.domStorageEnabled = javaScript
    }

    /** On top, the page is drawn above the pages added after it. */
    fun attach(onTop: Boolean) {
        view.translationZ = if (onTop) 1f else 0f
    }

    private suspend fun awaitState(state: () -> Boolean) {
        while (!state()) delay(16)
    }

    suspend fun awaitAttached(attached: Boolean) = awaitState { view.isAttachedToWindow == attached }

    /** Ready once laid out: the page's size is known. */
    suspend fun awaitReady(ready: Boolean = true) = awaitState { view.isLaidOut == ready }

    suspend fun awaitFinished() = awaitState { finished }

    fun setUserAgent(userAgent: String) {
        view.settings.userAgentString = userAgent
    }

    fun attachEvents(name: String, provider: EmitterProvider) {
        view.addJavascriptInterface(provider, name)
    }

    /** Runs on every page of this WebView from its start on. */
    fun addUserScript(script: String) {
        userScripts.add(script)
    }

    fun setHostAllowList(hosts: List<String>) {
        hostAllowList = hosts
    }

    fun resetSecurity() {
        hostAllowList = null
    }

    /** The page's script calls `name.complete()` when the step is done; it gets the step's JSON. */
    fun registerStep(name: String, step: () -> JSONObject) {
        view.addJavascriptInterface(object {
            @JavascriptInterface
            fun complete(): String = step().toString()
        }, name)
    }

    fun navigate(url: String) {
        view.loadUrl(url)
    }

    fun reload() {
        view.reload()
    }

    /** The page takes the keys (back, forward) again. */
    fun start() {
        view.requestFocus()
    }

    fun destroy() {
        scope.cancel()
        view.destroy()
    }

    /** Runs the script; what it reports, it reports through its own bridge. */
    suspend fun evaluate(script: String) = withContext(Dispatchers.Main) {
        view.evaluateJavascript(script, null)
    }

    fun evaluate(script: String, callback: (String?) -> Unit) {
        view.evaluateJavascript(script, callback)
    }

    /**
     * A request made natively with the page's user agent. Answers the status, the headers and the
     * body's text (data), also for an error status; throws when no answer comes.
     */
    suspend fun fetch(
        method: String,
        url: String,
        body: String,
        headers: Map<String, String>,
        followRedirects: Boolean
    ): JSONObject {
        val userAgent = view.settings.userAgentString
        return withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method.ifEmpty { "GET" }.uppercase()
            connection.instanceFollowRedirects = followRedirects
            connection.setRequestProperty("User-Agent", userAgent)
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body.isNotEmpty()) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val responseHeaders = JSONObject()
            connection.headerFields.forEach { (name, values) -> name?.let { responseHeaders.put(it, values.joinToString(", ")) } }
            JSONObject()
                .put("status", status)
                .put("headers", responseHeaders)
                .put("data", stream?.use { String(it.readBytes()) } ?: "")
        }
    }

    companion object {
        private const val DOM_OBSERVER =
            "new MutationObserver(() => MuppetDom.change()).observe(document, {childList: true, subtree: true})"
    }
}
