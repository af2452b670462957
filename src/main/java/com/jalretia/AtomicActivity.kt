/*
 * Launches the Transact flow from intent extras and relays its events to the application's web
 * view as JavaScript calls. onCreate registers a broadcast receiver whose close, finish and
 * interaction callbacks fill resultData or interactionData. The callbacks then call
 * notifyCompletion or notifyInteraction, which serialize the map with Gson and run
 * onAtomicCompletion or onAtomicInteraction in the web view. The receiver is registered before the
 * launch and unregistered in onDestroy. When the token extra is missing, nothing is launched, but
 * the receiver stays registered until the activity is destroyed.
 */
package com.jalretia

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonParser
import financial.atomic.transact.Config
import financial.atomic.transact.Transact
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import org.json.JSONException
import org.json.JSONObject

class AtomicActivity : AppCompatActivity() {
    private lateinit var transactBroadcastReceiver: TransactBroadcastReceiver
    private val tag = "AtomicActivity"
    /**
     * Entries persist for the activity's lifetime. A close that follows a finish therefore sends
     * both taskId and reason, and "result" is overwritten to "closed".
     */
    private val resultData: MutableMap<String, Any> = HashMap()
    private val interactionData: MutableMap<String, Any> = HashMap()

    private fun buildConfig(product: String, token: String, language: String): Config {

        // Matching is exact and case-sensitive, so "" or "Verify" both fall back to DEPOSIT.
        val finalProduct = when (product) {
            "verify" -> Config.Product.VERIFY
            "identify" -> Config.Product.IDENTIFY
            "balance" -> Config.Product.BALANCE
            "tax" -> Config.Product.TAX
            else -> Config.Product.DEPOSIT
        }

        // Only the exact string "es" selects Spanish; everything else uses English.
        val finalLanguage = when (language) {
            "es" -> Config.Language.es
            else -> Config.Language.en
        }

        return Config(
            publicToken = token,
            product = finalProduct,
            language = finalLanguage,
        )
    }

    private fun notifyCompletion() {
        val webview = BankingApplication.getWebView()
        // The JSON object is embedded directly as the call's argument, for example
        // onAtomicCompletion({"result":"finished","taskId":"..."}).
        val script = "onAtomicCompletion(${Gson().toJson(resultData)})"
        // Posting moves the evaluation onto the web view's UI thread, where evaluateJavascript
        // must be called.
        webview.post {
            webview.evaluateJavascript(script) {
                if (it != null) {
                    Log.info(tag, it)
                }
            }
        }
    }

    private fun notifyInteraction() {
        val webview = BankingApplication.getWebView()
        val script = "onAtomicInteraction(${Gson().toJson(interactionData)})"
        webview.post {
            webview.evaluateJavascript(script) {
                if (it != null) {
                    Log.info(tag, it)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        transactBroadcastReceiver = object : TransactBroadcastReceiver() {
            override fun onClose(data: JSONObject) {
                try {
                    // If "reason" is missing, getString throws before any state changes, so
                    // nothing is notified and the activity stays open.
                    Log.debug(tag, "Close event: " + data.getString("reason"))
                    this@AtomicActivity.resultData["result"] = "closed"
                    this@AtomicActivity.resultData["reason"] = data.getString("reason")
                    notifyCompletion()
                    // Only a close event ends the activity; a finish event leaves it open.
                    finish()

                } catch (exception: JSONException) {
                    Log.error(tag, exception.message ?: "JSONException")
                }
            }

            override fun onFinish(data: JSONObject) {
                try {
                    // A missing taskId throws here, before resultData is touched. A missing
                    // handoff is logged as an empty string.
                    Log.debug(
                        tag,
                        "Finish event: " + data.getString("taskId") + " " + data.optString("handoff")
                    )
                    this@AtomicActivity.resultData["result"] = "finished"
                    this@AtomicActivity.resultData["taskId"] = data.getString("taskId")
                    notifyCompletion()
                } catch (exception: JSONException) {
                    Log.error(tag, exception.message ?: "JSONException")
                }
            }

            override fun onInteraction(data: JSONObject) {
                try {
                    // All three fields are read for the log first, so a missing one aborts before
                    // interactionData changes.
                    Log.debug(
                        tag,
                        "Interaction event: " + data.getString("name") + " " + data.getJSONObject("value") + " " + data.getString(
                            "identifier"
                        )
                    )
                    interactionData["name"] = data.getString("name")
                    // Round-tripping through a string yields a Gson element, so the value
                    // serializes as nested JSON rather than as the JSONObject's internal fields.
                    interactionData["value"] = JsonParser.parseString(data.getJSONObject("value").toString())
                    interactionData["identifier"] = data.getString("identifier")
                    notifyInteraction()
                } catch (exception: JSONException) {
                    Log.error(tag, exception.message ?: "JSONException")
                }
            }
        }
        // Registering before launching ensures no event from the flow is missed.
        Transact.registerReceiver(this, transactBroadcastReceiver)

        val token = intent?.extras?.getString("token")
        if (token != null) {
            // A missing product or language becomes an empty string, which buildConfig maps to
            // DEPOSIT and English.
            val product = intent?.extras?.getString("product", "") ?: ""
            val language = intent?.extras?.getString("language", "") ?: ""

            Transact.launchWithEnvironment(
                context = this,
                config = buildConfig(product = product, token = token, language = language),
                environment = if (Utils.isProduction()) {
                    Config.Environment.PRODUCTION
                } else {
                    Config.Environment.SANDBOX
                }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is always assigned in onCreate, so it is initialized here.
        Transact.unregisterReceiver(this, transactBroadcastReceiver)
    }

    companion object
}
