/*
 * Runs an authentication step inside a page. configure reads the JSON config, prepares the page
 * (user agent, user scripts, host rules), attaches listeners and navigates to the start URL. On
 * each location or DOM change, the configured completion script runs in the page. A truthy result
 * calls the step registered under logTag, which runs start. start detaches the listeners and emits
 * USER_AUTHENTICATED once per configure call, since configure resets started.
 */
package financial.atomic.auth

import financial.atomic.muppet.Emitter
import financial.atomic.muppet.Page
import financial.atomic.transact.Transact
import kotlinx.coroutines.launch
import org.json.JSONObject

class AuthFlow(
    val transact: Transact,
    private val automation: AutomationController,
    private val page: Page
) {

    /**
     * Made unique per instance by hashCode; it also names the registered step that the injected
     * script calls as a page-side function.
     */
    private val logTag = "TransactAuth_${this.hashCode()}"

    private var startUrl = ""
    private var authCompleteScript = ""
    private var started = false

    // Runs the completion check script; the page calls back into the registered step once it reports success
    private val pageChangeListener: suspend (Emitter.Event<Any>) -> Unit = {
        val script = """
        (() => {
            (async () => { $authCompleteScript })()
            .then((result) => !!result ? $logTag.complete() : result)
        })()
        """
        page.evaluate(script)
    }
    private val visibleListener: suspend (Emitter.Event<Any>) -> Unit = {
        automation.show()
    }

    /**
     * The started guard stops later completion reports, such as from a still-queued DOM change,
     * from emitting the event twice.
     */
    private fun start() {
        if (!started) {
            started = true
            registerListeners()
            transact.scope.launch {
                transact.emit(Transact.Event.USER_AUTHENTICATED)
            }
        }
    }

    suspend fun configure(config: JSONObject, loadImmediately: Boolean) {
        startUrl = config.getString("startURL")
        authCompleteScript = config.getString("authIsCompleteEvaluatorScript")
        val runAuthInBackground = config.optBoolean("runAuthInBackground", false)
        val securityLevel = config.optString("securityLevel")
        val userScripts = config.optJSONArray("userScripts")
        started = false

        // An empty or missing userAgent leaves the page's current agent unchanged.
        config.optString("userAgent").ifEmpty { null }?.let { page.setUserAgent(it) }

        if (userScripts != null) {
            val userScriptCount = userScripts.length()
            for (i in 0..<userScriptCount) {
                val userScript = userScripts.getString(i)
                page.addUserScript(userScript)
            }
        }

        // Only an exact HIGH_RISK match restricts hosts; a missing securityLevel gives "" and
        // takes the reset branch.
        if (Transact.SecurityLevel.HIGH_RISK.value == securityLevel) {
            page.setHostAllowList(automation.hostAllowList)
        } else {
            page.resetSecurity()
        }

        if (loadImmediately) {
            page.awaitReady()
        }

        // In background mode, the automation view is not shown when the page becomes visible.
        if (!runAuthInBackground) {
            page.once(Page.Event.visible, visibleListener)
        }

        // Called from the page script once authentication is complete
        page.registerStep(logTag) {
            start()
            JSONObject()
        }

        page.on(Page.Event.locationchange, pageChangeListener)
        page.on(Page.Event.domchange, pageChangeListener)
        page.once(Page.Event.finished) { page.awaitFinished() }

        page.navigate(startUrl)
    }

    /**
     * Detaches the visible, location and DOM change listeners, so no further completion checks run
     * after start.
     */
    internal fun registerListeners() {
        page.off(Page.Event.visible, visibleListener)
        page.off(Page.Event.locationchange, pageChangeListener)
        page.off(Page.Event.domchange, pageChangeListener)
    }

}
