/*
 * Drives the push-provisioning SDK through its interface. setUp routes the API host to
 * PushProvisioningStandIn, configures VisaInAppCore and creates the interface with a listener that
 * queues each callback's name and payload. The calls go in order: initialize() for a signed nonce,
 * getSupportedWallets with a card built around that nonce, then startCardProvisioning. The last of
 * these launches an activity, and provision() plays both the system and TapAndPay's screen by
 * launching activities and passing their results back. answer() alternates idling the main looper
 * with polls of the queue.
 */
package com.pelvinex.mobileEnablement.pushProvisioning

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.tapandpay.TapAndPay
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppConfig
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCore
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppEnvironment
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PushProvisioningStandIn
import standin.StandIns

/** The SDK as VisaSdkService drives it: configure, the factory, a listener, the three calls. */
@RunWith(RobolectricTestRunner::class)
class PushProvisioningTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each entry pairs the name of the callback that fired with its response or error, so tests
     * can check which path was taken.
     */
    private val answers = LinkedBlockingQueue<Pair<String, Any>>()
    private val listener = object : VisaPushProvisioningListener {
        override fun initializationSuccess(pushProvisioningInterface: VisaPushProvisioningInterface, response: VPInitResponse) { answers.add("initializationSuccess" to response) }
        override fun initializationFailure(pushProvisioningInterface: VisaPushProvisioningInterface, error: VPError) { answers.add("initializationFailure" to error) }
        override fun supportedWalletSuccess(pushProvisioningInterface: VisaPushProvisioningInterface, response: VPSupportedWalletResponse) { answers.add("supportedWalletSuccess" to response) }
        override fun supportedWalletFailure(pushProvisioningInterface: VisaPushProvisioningInterface, error: VPError) { answers.add("supportedWalletFailure" to error) }
        override fun cardProvisioningSuccess(pushProvisioningInterface: VisaPushProvisioningInterface, response: VPCardProvisioningResponse) { answers.add("cardProvisioningSuccess" to response) }
        override fun cardProvisioningFailure(pushProvisioningInterface: VisaPushProvisioningInterface, error: VPError) { answers.add("cardProvisioningFailure" to error) }
    }
    /**
     * Assigned in setUp before every test.
     */
    private lateinit var sdk: VisaPushProvisioningInterface

    @Before
    fun setUp() {
        StandIns.serve("api.pelvinex.example", PushProvisioningStandIn())
        // As in VisaSdkService.init: configure stops at its hidden strings (after keeping the context); its caller catches it.
        runCatching { VisaInAppCore.configure(app, VisaInAppConfig(VisaInAppEnvironment.Production, "client-1", null)) }
        sdk = VisaPushProvisioningInterfaceFactory.createPushProvisioningInterface(listener, null)
    }

    /**
     * Up to 1000 rounds of main-looper idle and a 10 ms poll; fail throws, and the throw after it
     * only satisfies the return type.
     */
    private fun answer(): Pair<String, Any> {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        fail("the SDK did not answer")
        throw AssertionError()
    }

    private fun nonce(): String {
        sdk.initialize()
        // The cast throws if initialization answered with a failure instead.
        return (answer().second as VPInitResponse).signedNonce
    }

    /** What the issuer's page hands over for a card (see PushProvisioningStandIn). */
    private fun card(nonce: String, expiry: String = "2099-12") = Base64.getUrlEncoder().encodeToString(
        JSONObject().put("nonce", nonce).put("card", JSONObject().put("last4", "4242").put("brand", "VISA").put("expiry", expiry)
            .put("address", JSONObject().put("city", "Springfield").put("countryCode", "US"))).toString().toByteArray()
    )

    /**
     * The SDK only remembers the card from the last wallets call, which provision() then pushes.
     */
    private fun wallets(encPayload: String): Pair<String, Any> {
        sdk.getSupportedWallets(VPSupportedWalletRequest(encPayload, null))
        return answer()
    }

    /** Plays the system: runs the activity the intent names (recreated, as on a rotation, if asked) and returns it. */
    private fun launch(intent: Intent, recreated: Boolean = false): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
            .let { if (recreated) it.recreate() else it }.get()

    /** Pushes the card of the last wallets call; TapAndPay's screen answers with what it did, or the user cancels. */
    private fun provision(userCancels: Boolean = false, recreated: Boolean = false): Pair<String, Any> {
        sdk.startCardProvisioning(app, VPCardProvisioningRequest(VPSupportedWalletCode.GooglePayPushProvision, "GOOGLE", null))
        // Kept across rounds so the first started intent is not lost to a later empty read.
        var started: Intent? = null
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            started = started ?: shadowOf(app).nextStartedActivity
            // peek leaves the entry queued, so answer() returns it. This covers the SDK answering
            // without launching a screen, as for NO_CARD.
            answers.peek()?.let { return answer() }
            if (started != null) {
                val sdkScreen = launch(started!!, recreated)
                // The SDK's screen has started TapAndPay's screen for result, and the test answers
                // it in one of two ways.
                val google = shadowOf(sdkScreen).nextStartedActivityForResult
                if (userCancels) {
                    // A cancel returns RESULT_CANCELED with no data, which the SDK reports as
                    // WALLET_DECLINED.
                    shadowOf(sdkScreen).receiveResult(google.intent, Activity.RESULT_CANCELED, null)
                } else {
                    val wallet = launch(google.intent)
                    // The wallet activity runs for real, and its own result code and intent are
                    // fed back to the SDK's screen.
                    shadowOf(sdkScreen).receiveResult(google.intent, shadowOf(wallet).resultCode, shadowOf(wallet).resultIntent)
                }
                return answer()
            }
            // Gives background work time to start the activity before the next round.
            Thread.sleep(10)
        }
        fail("the SDK did not start provisioning")
        throw AssertionError()
    }

    @Test
    fun initializeAnswersWithANonceThatCarriesItsExpiry() {
        // The nonce's first dot-separated part is URL-safe Base64 JSON whose "exp" is in epoch
        // seconds, so it is compared with the current milliseconds divided by 1000.
        val header = JSONObject(String(Base64.getUrlDecoder().decode(nonce().substringBefore('.'))))
        assertTrue(header.getLong("exp") > System.currentTimeMillis() / 1000)
    }

    @Test
    fun aCardNotInTheWalletIsReadyToProvisionToGooglePay() {
        val (name, response) = wallets(card(nonce()))
        assertEquals("supportedWalletSuccess", name)
        val wallet = (response as VPSupportedWalletResponse).wallets.single()
        assertEquals(VPSupportedWalletCode.GooglePayPushProvision, wallet.code)
        assertEquals(VPProvisionStatus.ReadyToProvision, wallet.status)
    }

    @Test
    fun provisioningPushesTheCardIntoGooglePay() {
        wallets(card(nonce()))
        val (name, response) = provision()
        assertEquals("cardProvisioningSuccess", name)
        // Provisioning must leave exactly one token, an active one of the Visa provider, whose
        // issuerTokenId matches the SDK's response.
        val token = TapAndPay.getClient(app).listTokens().result.single()
        assertEquals((response as VPCardProvisioningResponse).issuerTokenId, token.issuerTokenId)
        assertEquals(TapAndPay.TOKEN_PROVIDER_VISA, token.tokenServiceProvider)
        assertEquals(TapAndPay.TOKEN_STATE_ACTIVE, token.tokenState)
    }

    @Test
    fun theSdkScreenRecreatedBeforeGooglePayAnswersStillReportsTheResult() {
        wallets(card(nonce()))
        // Recreating the SDK's screen before the wallet answers must not lose the result.
        assertEquals("cardProvisioningSuccess", provision(recreated = true).first)
    }

    @Test
    fun theNetworkRefusingAnExpiredCardIsAProvisioningFailure() {
        wallets(card(nonce(), expiry = "2020-01"))
        val (name, error) = provision()
        assertEquals("cardProvisioningFailure", name)
        assertEquals("CARD_EXPIRED", (error as VPError).code)
        // A refused card must leave no token behind.
        assertTrue(TapAndPay.getClient(app).listTokens().result.isEmpty())
    }

    @Test
    fun aPushThatTheUserCancelsOrThatNamesNoCardIsAProvisioningFailure() {
        // Provisioning before any wallets call has no card to push and fails with NO_CARD.
        assertEquals("NO_CARD", (provision().second as VPError).code)
        wallets(card(nonce()))
        val (name, error) = provision(userCancels = true)
        assertEquals("cardProvisioningFailure", name)
        assertEquals("WALLET_DECLINED", (error as VPError).code)
    }

    @Test
    fun onceTheDeviceHasAWalletTheStatusCheckStopsAtCardProvisionersHiddenLogLine() {
        wallets(card(nonce()))
        provision()
        // Once a token exists from the earlier push, a second wallets call answers
        // supportedWalletFailure instead of a status.
        val (name, error) = wallets(card(nonce()))
        assertEquals("supportedWalletFailure", name)
        assertTrue((error as VPError).description.contains("hidden-string helper"))
    }
}
