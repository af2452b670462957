package com.jalretia

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tapandpay.TapAndPayActivity
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.jalretia.GPay.CardProviderSelector
import com.pelvinex.mobileEnablement.module.inAppCore.ApplicationContextProvider
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PushProvisioningStandIn
import standin.StandIns

/**
 * The bank's page driving the wallet of a started MainActivity: it calls "main".setMobileAppConfig and the "wallet"
 * bridge as its script would, and reads the scripts the app hands it. The card network's push-provisioning stand-in
 * runs; as in a fresh process, no wallet provider is set and the card network's SDK holds no context yet. The
 * system's part is played too: the wallet screens the app starts run, and their results go back to their caller.
 */
class WalletPage {
    init {
        CardProviderSelector.pscuProvider = null
        CardProviderSelector.visaSdkProvider = null
        CardProviderSelector.cipherTextProvider = null
        ApplicationContextProvider::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
        StandIns.serve("api.pelvinex.example", PushProvisioningStandIn())
    }

    val screen = MainScreen()
    val wallet: Any get() = screen.page.getJavascriptInterface("wallet")
    /** The scripts the app handed the page that no next() has taken. */
    val received = mutableListOf<String>()
    private var caller: Activity = screen.activity

    fun config(json: String) {
        screen.activity.setMobileAppConfig(json)
        received += screen.scripts()
    }

    /** Waits until check holds, running the page's scripts and the wallet screens the app starts meanwhile. */
    fun await(check: () -> Boolean) {
        repeat(500) {
            received += screen.scripts()
            if (check()) return
            runStartedScreens()
            Thread.sleep(10)
        }
        fail("the app did not answer")
    }

    /** Waits for the next script that calls function and returns it. */
    fun next(function: String): String {
        await { received.any { it.startsWith("$function(") } }
        return received.first { it.startsWith("$function(") }.also { received.remove(it) }
    }

    /** The string a script hands the page as its only argument. */
    fun argument(script: String) = JSONArray("[" + script.substringAfter('(').removeSuffix(");") + "]").getString(0)

    private fun runStartedScreens() {
        val started = shadowOf(screen.activity).nextStartedActivityForResult ?: return
        val screenClass = started.intent.component?.className ?: return // the system's permission prompts
        val launched = Robolectric.buildActivity(Class.forName(screenClass).asSubclass(Activity::class.java), started.intent).setup().get()
        if (started.requestCode < 0) {
            caller = launched
        } else {
            shadowOf(caller).receiveResult(started.intent, shadowOf(launched).resultCode, shadowOf(launched).resultIntent)
            caller = screen.activity
        }
    }

    /** A card the user added to Google Pay on this device. */
    fun cardInGooglePay(last4: String) {
        Robolectric.buildActivity(TapAndPayActivity::class.java, Intent("pushTokenize").putExtra("request", PushTokenizeRequest.Builder()
            .setOpaquePaymentCard(byteArrayOf(1)).setNetwork(TapAndPay.CARD_NETWORK_VISA).setTokenServiceProvider(TapAndPay.TOKEN_PROVIDER_VISA)
            .setLastDigits(last4).build())).setup()
    }

    companion object {
        /** The card as the bank's page hands it to the card network's SDK (see PushProvisioningStandIn). */
        fun encryptedCard(nonce: String, expiry: String = "2099-12"): String = Base64.getUrlEncoder().encodeToString(
            JSONObject().put("nonce", nonce).put("card", JSONObject().put("last4", "4242").put("brand", "VISA").put("expiry", expiry)
                .put("address", JSONObject().put("city", "Springfield").put("countryCode", "US"))).toString().toByteArray()
        )
    }
}
