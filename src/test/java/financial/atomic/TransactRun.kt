package financial.atomic

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import financial.atomic.bridge.EmitterProvider
import financial.atomic.transact.Config
import financial.atomic.transact.Transact
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * One transact flow, started as the app's AtomicActivity starts it: its receiver registered, then
 * launchWithEnvironment; TransactActivity then runs from the intent that the launch started.
 */
class TransactRun(config: Config = Config(publicToken = "token-1", product = Config.Product.DEPOSIT)) {
    val received = mutableListOf<String>()
    val activity: TransactActivity

    init {
        KeyStoreStandIn.install()
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        Transact.registerReceiver(app, object : TransactBroadcastReceiver() {
            override fun onClose(data: JSONObject) { received += "close $data" }
            override fun onFinish(data: JSONObject) { received += "finish $data" }
            override fun onInteraction(data: JSONObject) { received += "interaction $data" }
        })
        Transact.launchWithEnvironment(app, config, Config.Environment.SANDBOX)
        activity = Robolectric.buildActivity(TransactActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle(1000)
    }

    private val pages get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val automation get() = pages.getChildAt(0) as WebView
    val transactPage get() = pages.getChildAt(1) as WebView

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
