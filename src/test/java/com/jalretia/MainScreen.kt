package com.jalretia

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import com.google.firebase.provider.FirebaseInitProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.BankStandIn

/**
 * MainActivity started as in a fresh process on a device: the bank's stand-in serves
 * https://banking.example, the manifest's Firebase provider has run (Robolectric runs providers
 * only on demand) and Log starts buffering again (its state is static, and the test JVM is one
 * process for every test).
 */
class MainScreen(intent: Intent? = null) {
    val bank: BankStandIn = BankStandIn.start()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity

    init {
        Log::class.java.getDeclaredField("buffering").apply { isAccessible = true }.setBoolean(null, true)
        Log.getBuffer().clear()
        Log.flushing = false
        WebViewA3.errorRetryCount = 0
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "org.sacu.mobile.firebaseinitprovider")
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
    }

    val webView get() = activity.webView
    val page get() = shadowOf(activity.webView)
    val callbacks = mutableMapOf<String, ValueCallback<String>?>()

    /** Runs the main looper's due tasks one by one: each script the app evaluated in the page, in order. */
    fun scripts(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val seen = mutableListOf<String>()
        var last = page.lastEvaluatedJavascript
        while (!looper.isIdle) {
            looper.runOneTask()
            if (page.lastEvaluatedJavascript !== last) {
                last = page.lastEvaluatedJavascript
                seen += last
                callbacks[last] = page.lastEvaluatedJavascriptCallback
            }
        }
        return seen
    }

    fun pageFinished(url: String = BASE) = page.webViewClient.onPageFinished(webView, url)

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    companion object {
        const val BASE = "https://banking.example"
    }
}
