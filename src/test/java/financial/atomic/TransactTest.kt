/*
 * Tests each automation hand-off kind end to end through TransactRun: the transact page emits a
 * hand-off, the app acts on the automation WebView, and the test reads the native event sent back
 * to the transact page. Where the automation page itself must answer, the test emits from that
 * WebView instead.
 */
package financial.atomic

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.PayrollStandIn
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class TransactTest {
    private val run = TransactRun()

    @Test
    fun authPollLoadsTheLoginAndReportsTheUserAuthenticated() {
        run.handoff(JSONObject().put("type", "auth-poll").put("startURL", "https://payroll.example/login")
            .put("authIsCompleteEvaluatorScript", "return !!document.cookie"))
        assertEquals("https://payroll.example/login", shadowOf(run.automation).lastLoadedUrl)
        // Simulates the automation page reaching a new URL, which the app reports as
        // sdk-update-url.
        shadowOf(run.automation).webViewClient.doUpdateVisitedHistory(run.automation, "https://payroll.example/home", false)
        run.idle(100)
        assertEquals("sdk-update-url" to """{"url":"https:\/\/payroll.example\/home"}""", run.lastNativeEvent().let { it.first to it.second.toString() })
        // The app names a per-step interface TransactAuth_ plus a possibly negative number in its
        // evaluated script; the regex recovers that name to fetch the interface.
        val step = Regex("TransactAuth_-?\\d+").find(shadowOf(run.automation).lastEvaluatedJavascript)!!.value
        val auth = shadowOf(run.automation).getJavascriptInterface(step)
        // getMethod finds only public methods; isAccessible lets the call through even when the
        // interface's class is not public.
        auth.javaClass.getMethod("complete").apply { isAccessible = true }.invoke(auth)
        run.idle(1000)
        assertEquals("sdk-user-authenticated", run.lastNativeEvent().first)
    }

    @Test
    fun nativeNavigateAnswersWhenThePageHasLoaded() {
        shadowOf(run.automation).performSuccessfulPageLoadClientCallbacks()
        run.handoff(JSONObject("""{"type":"native-navigate","id":"n1","payload":{"url":"https://payroll.example/pay"}}"""))
        assertEquals("https://payroll.example/pay", shadowOf(run.automation).lastLoadedUrl)
        val (name, payload) = run.lastNativeEvent()
        assertEquals("sdk-native-navigate-finished n1", "$name ${payload["id"]}")
    }

    @Test
    fun nativeNetworkRequestAnswersWithTheServersResponse() {
        // The assertion below expects the PUT body to come back as data with status 200.
        StandIns.serve("payroll.example", PayrollStandIn())
        run.handoff(JSONObject("""{"type":"native-network-request","id":"r1","payload":{"url":"https://payroll.example/api/accounts/1",
            "method":"put","headers":{"Content-Type":"application/json"},"data":{"routing":"021000021"}}}"""))
        // Waiting by name: lastNativeEvent polls up to ten seconds until this event appears, since
        // the request runs off the main thread.
        val payload = run.lastNativeEvent("native-network-response").second.getJSONObject("payload")
        assertEquals("""200 {"routing":"021000021"}""", "${payload["status"]} ${payload["data"]}")
    }

    @Test
    fun networkRequestOnDeviceRunsTheRequestScriptWithItsUserAgent() {
        // axiosParameters is a JSON string, not an object; its User-Agent header becomes the
        // automation page's user agent.
        run.handoff(JSONObject().put("type", "network-request-on-device").put("script", "return axios(p)").put("messageUUID", "m2")
            .put("axiosParameters", """{"url":"/pay","headers":{"User-Agent":"Agent/2"}}"""))
        assertEquals("Agent/2", run.automation.settings.userAgentString)
        // The evaluated script must hold both the given request script and the event name it
        // answers with.
        assertTrue(shadowOf(run.automation).lastEvaluatedJavascript.let { it.contains("return axios(p)") && it.contains("'sdk-network-response'") })
        run.emit("sdk-network-response", JSONObject().put("status", 200).put("messageUUID", "m2"), from = run.automation)
        assertEquals("""sdk-network-response {"status":200,"messageUUID":"m2"}""", run.lastNativeEvent().let { "${it.first} ${it.second}" })
    }

    @Test
    fun nativeHideAndShowSlideTheAutomationPageAndAnswer() {
        run.handoff(JSONObject().put("type", "native-show"))
        assertEquals("native-show 0.0", "${run.lastNativeEvent().first} ${run.automation.translationX}")
        run.handoff(JSONObject().put("type", "native-hide"))
        // Kotlin prints the float with a decimal, so a width of 1080 is expected as 1080.0 after
        // hiding, against 0.0 after showing.
        assertEquals("native-hide ${run.automation.width}.0", "${run.lastNativeEvent().first} ${run.automation.translationX}")
    }

    @Test
    fun storagePutThenGetAnswersTheStoredObject() {
        run.handoff(JSONObject("""{"type":"storage-put","key":"employer","value":{"id":7}}"""))
        run.handoff(JSONObject("""{"type":"storage-get","key":"employer"}"""))
        // Waiting by name skips any earlier event until the get's answer arrives.
        assertEquals("""sdk-storage-response {"key":"employer","value":{"id":7}}""", run.lastNativeEvent("sdk-storage-response").let { "${it.first} ${it.second}" })
    }

    @Test
    fun evaluateOnDeviceRunsTheScriptAndRelaysItsResponse() {
        run.handoff(JSONObject("""{"type":"evaluate-on-device","script":"Promise.resolve({title: document.title})","messageUUID":"m1"}"""))
        val script = shadowOf(run.automation).lastEvaluatedJavascript
        // The script must carry both the given expression and the quoted messageUUID.
        assertTrue(script.contains("Promise.resolve({title: document.title})") && script.contains("\"m1\""))
        run.emit("sdk-evaluate-response", JSONObject().put("title", "Pay").put("messageUUID", "m1"), from = run.automation)
        assertEquals("""sdk-evaluate-response {"title":"Pay","messageUUID":"m1"}""", run.lastNativeEvent().let { "${it.first} ${it.second}" })
    }
}
