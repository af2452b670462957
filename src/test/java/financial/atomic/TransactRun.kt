package financial.atomic

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.jalretia.AtomicActivity
import com.jalretia.MainActivity
import com.jalretia.MainScreen
import financial.atomic.bridge.EmitterProvider
import financial.atomic.transact.Transact
import financial.atomic.transact.activity.TransactActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * One transact flow, started as the app starts it: the bank page calls the "main" bridge with an
 * Atomic vendorData, MainActivity starts AtomicActivity, which registers its receiver and launches
 * TransactActivity.
 */
class TransactRun(launch: MainActivity.(String) -> Unit = MainActivity::launchDirectDeposit) {
    val screen = MainScreen()
    val atomic: AtomicActivity
    val activity: TransactActivity

    init {
        KeyStoreStandIn.install()
        shadowOf(screen.activity).clearNextStartedActivities()
        screen.activity.launch("""{"vendor":"Atomic","vendorData":{"publicToken":"token-1"}}""")
        atomic = next(screen.activity, AtomicActivity::class.java)
        activity = next(atomic, TransactActivity::class.java)
        idle(1000)
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private val pages get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val automation get() = pages.getChildAt(0) as WebView
    val transactPage get() = pages.getChildAt(1) as WebView

    /** The config in the transact page's URL, {environment}/initialize/{base64 config}. */
    val config get() = JSONObject(String(Base64.decode(shadowOf(transactPage).lastLoadedUrl.substringAfter("/initialize/"), Base64.DEFAULT)))

    /** The last script the app evaluated in the bank's page. */
    val bankPage: String? get() = screen.page.lastEvaluatedJavascript

    /** The transact page's script calls TransactEvents.emit(type, json). */
    fun emit(type: String, json: JSONObject, from: WebView = transactPage) {
        (shadowOf(from).getJavascriptInterface("TransactEvents") as EmitterProvider).emit(type, json.toString())
        idle(1000)
    }

    fun handoff(json: JSONObject) = emit(Transact.Event.AUTOMATION_HANDOFF.value, json)

    /** The last native event dispatched to the transact page: its name and payload, once named so (for work off the main thread). */
    fun lastNativeEvent(name: String = ""): Pair<String, JSONObject> {
        val deadline = System.currentTimeMillis() + 10000
        while (shadowOf(transactPage).lastEvaluatedJavascript?.contains("name: \"$name") != true && System.currentTimeMillis() < deadline) idle(50)
        val script = shadowOf(transactPage).lastEvaluatedJavascript
        val detail = JSONObject(script.substringAfter("detail:").substringBeforeLast("})").trim())
        return detail.getString("name") to detail.getJSONObject("payload")
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
