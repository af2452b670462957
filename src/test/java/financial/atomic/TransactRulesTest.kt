/*
 * Tests edge rules of the transact flow through TransactRun: which hosts the automation page may
 * open during a high-risk auth poll, how its user agent is chosen, that unknown events and failed
 * requests leave the bridge working, and how the back key behaves on each page.
 */
package financial.atomic

import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransactRulesTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own flow.
     */
    private val run = TransactRun()

    /**
     * Later pairs win in Kotlin's map plus, so extras can override the base fields or add new
     * ones.
     */
    private fun authPoll(vararg extra: Pair<String, String>) = run.handoff(JSONObject(mapOf("type" to "auth-poll",
        "startURL" to "https://payroll.example/login", "authIsCompleteEvaluatorScript" to "return false") + extra))

    /**
     * Hands the automation page's client a main-frame GET with a user gesture; true means the
     * WebView will not load it. The main looper then runs for one second.
     */
    private fun link(url: String) = shadowOf(run.automation).webViewClient.shouldOverrideUrlLoading(run.automation, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }).also { run.idle(1000) }

    @Test
    fun highRiskAuthBlocksHostsOffTheAllowListAndReportsThem() {
        authPoll("securityLevel" to "high-risk")
        assertFalse(link("https://payroll.example/mfa"))
        assertTrue(link("https://elsewhere.example/"))
        // org.json escapes each slash, hence the backslashes.
        assertEquals("""sdk-error {"type":"navigation-error","data":{"url":"https:\/\/elsewhere.example\/"}}""",
            run.lastNativeEvent().let { "${it.first} ${it.second}" })
    }

    @Test
    fun authPollKeepsTheMobileUserAgentUnlessItGivesOne() {
        authPoll()
        assertTrue(run.automation.settings.userAgentString.contains("iPhone"))
        authPoll("userAgent" to "Agent/1")
        assertEquals("Agent/1", run.automation.settings.userAgentString)
    }

    @Test
    fun anUnknownEventIsDroppedAndTheBridgeGoesOn() {
        run.emit("atomic-transact-unknown", JSONObject())
        // This close after the unknown event proves the bridge still dispatches.
        run.emit("atomic-transact-close", JSONObject().put("reason", "unknown"))
        assertEquals("""onAtomicCompletion({"result":"closed","reason":"unknown"})""", run.bankPage)
    }

    @Test
    fun aFailedNetworkRequestAnswersItsError() {
        // A url that cannot be used makes the request fail; the answer keeps the id r2 and carries
        // an err object with a message.
        run.handoff(JSONObject("""{"type":"native-network-request","id":"r2","payload":{"url":"no url"}}"""))
        val (name, answer) = run.lastNativeEvent("native-network-response")
        assertEquals("native-network-response r2 true", "$name ${answer["id"]} ${answer.getJSONObject("payload").getJSONObject("err").has("message")}")
    }

    @Test
    fun backOnTheAutomationPageWithNoHistoryExitsAuth() {
        assertTrue(run.automation.onKeyDown(KeyEvent.KEYCODE_BACK, null))
        run.idle(1000)
        assertEquals("sdk-exit-auth", run.lastNativeEvent().first)
    }

    @Test
    fun startingAuthenticationStopsBackOnTheTransactPage() {
        // With history present a plain back would go back; the test expects the key consumed with
        // no goBack call.
        shadowOf(run.transactPage).setCanGoBack(true)
        run.emit("atomic-transact-interaction", JSONObject().put("name", "Clicked Button To Start Authentication"))
        assertTrue(run.transactPage.onKeyDown(KeyEvent.KEYCODE_BACK, null))
        assertEquals(0, shadowOf(run.transactPage).goBackInvocations)
    }
}
