/*
 * Exercises the wallet bridge that MainActivity installs from the page's mobile app config.
 * WalletPage calls that bridge as the bank's page would and collects the scripts the app evaluates
 * back into the page. The walletProvider value picks the bridge: PSCU, CIPHERTEXT and VISA_SDK
 * each get their own service, while MULTI puts a CardProviderSelector in front of all three. Card
 * data moves as a round trip. The app asks the page with a getEncryptedCardData script, the test
 * answers through the bridge's completion handler, and the app reports with setSupportedWallets or
 * cardInWalletStatus scripts, or a toast on failure.
 */
package com.jalretia

import com.google.android.gms.tapandpay.TapAndPay
import com.jalretia.GPay.CardProviderSelector
import com.jalretia.GPay.CardTokenizerBase
import com.jalretia.GPay.CiphertextService
import com.jalretia.GPay.PscuService
import com.jalretia.GPay.VisaSdkService
import com.jalretia.WalletPage.Companion.encryptedCard
import com.pelvinex.mobileEnablement.module.inAppCore.ApplicationContextProvider
import com.pelvinex.mobileEnablement.module.inAppCore.InAppCoreManager
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The page's wallet jobs: the bridge calls of the bank's page through MainActivity, answered in the page. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val visaCard = """{"lastFour":"4242","luminAccountId":"acct-1","cardId":"card-1"}"""
    /**
     * walletProviders is itself a JSON string holding an array whose entries' data are JSON
     * strings again, hence the escaping two levels deep, and only VISA_SDK's data carries a
     * providerClientId.
     */
    private val multi = """{"walletProvider":"MULTI","walletProviders":"[""" +
        """{\"tokenProvider\":\"VISA_SDK\",\"data\":\"{\\\"providerClientId\\\":\\\"client-v\\\"}\"},""" +
        """{\"tokenProvider\":\"CIPHERTEXT\",\"data\":\"{}\"},{\"tokenProvider\":\"PSCU\",\"data\":\"{}\"}]"}"""

    /** The page's wallet status flow for a card on a single VISA_SDK wallet: the nonce it is asked for, then the card's wallets. */
    private fun visaWallets(page: WalletPage, wallet: VisaSdkService, expiry: String = "2099-12"): JSONArray {
        wallet.walletInit(visaCard)
        // next takes the request script out of received, and argument reads its single JSON-string
        // argument.
        val request = JSONObject(page.argument(page.next("getEncryptedCardData")))
        wallet.getEncryptedCardDataCompletionHandler(JSONObject().put("resultCode", "OK")
            .put("encryptedCardData", encryptedCard(request.getString("nonceJws"), expiry)).toString())
        return JSONArray(page.argument(page.next("setSupportedWallets")))
    }

    @Test
    fun setMobileAppConfigMakesItsProviderTheWalletBridge() {
        for ((provider, type) in listOf("PSCU" to PscuService::class.java, "CIPHERTEXT" to CiphertextService::class.java, "VISA_SDK" to VisaSdkService::class.java)) {
            // A fresh WalletPage per provider, because its constructor clears the static providers
            // and the SDK's context left by the previous round.
            val page = WalletPage()
            page.cardInGooglePay("1111")
            page.config("""{"walletProvider":"$provider","walletProviderClientId":"client-1"}""")
            assertEquals(type, page.wallet.javaClass)
            (page.wallet as? CardTokenizerBase)?.let { assertNotNull(it.walletId) }
        }
        // Each WalletPage clears this context, so after the loop it shows the last config set it
        // to the application.
        assertSame(app, ApplicationContextProvider.context)
    }

    @Test
    fun multiSetsUpEveryProviderBehindTheSelector() {
        val page = WalletPage()
        page.cardInGooglePay("1111")
        page.config(multi)
        assertTrue(page.wallet is CardProviderSelector)
        // The VISA_SDK provider is checked only for its type, and the other two for a walletId.
        assertTrue(CardProviderSelector.visaSdkProvider is VisaSdkService)
        assertNotNull((CardProviderSelector.cipherTextProvider as CiphertextService).walletId)
        assertNotNull((CardProviderSelector.pscuProvider as PscuService).walletId)
        assertSame(app, ApplicationContextProvider.context)
    }

    @Test
    fun theCardNetworksWalletsForACardReachThePage() {
        val page = WalletPage()
        page.config("""{"walletProvider":"VISA_SDK","walletProviderClientId":"client-1"}""")
        val wallet = page.wallet as VisaSdkService
        wallet.walletInit(visaCard)
        val request = JSONObject(page.argument(page.next("getEncryptedCardData")))
        // The request carries visaCard's account and card ids, with GOOGLE_PAY as the wallet type.
        assertEquals("acct-1 card-1 GOOGLE_PAY", request.getString("luminAccountId") + " " + request.getString("cardId") + " " + request.getString("walletType"))
        // The nonce's first dot-separated segment must decode as URL-safe Base64 to a JSON header
        // with an exp.
        assertTrue(JSONObject(String(Base64.getUrlDecoder().decode(request.getString("nonceJws").substringBefore('.')))).has("exp"))

        wallet.getEncryptedCardDataCompletionHandler(JSONObject().put("resultCode", "OK")
            .put("encryptedCardData", encryptedCard(request.getString("nonceJws"))).toString())
        val googlePay = JSONArray(page.argument(page.next("setSupportedWallets"))).getJSONObject(0)
        assertEquals("GooglePayPushProvision ReadyToProvision Google Pay", googlePay.getString("code") + " " + googlePay.getString("status") + " " + googlePay.getString("name"))
    }

    @Test
    fun isCardInWalletAnswersFromGooglePaysActiveTokens() {
        val page = WalletPage()
        page.cardInGooglePay("4242")
        page.config(multi)
        val selector = page.wallet as CardProviderSelector
        // 4242 was added through cardInGooglePay, so its status is 'true', while 1111 was never
        // added and gets 'false'; both come as quoted strings.
        selector.isCardInWallet("4242", "CIPHERTEXT")
        assertEquals("cardInWalletStatus(\"4242\", 'true');", page.next("cardInWalletStatus"))
        selector.isCardInWallet("1111", "PSCU")
        assertEquals("cardInWalletStatus(\"1111\", 'false');", page.next("cardInWalletStatus"))
    }

    @Test
    fun addToWalletPushesThePagesEncryptedCardIntoGooglePay() {
        val page = WalletPage()
        page.config(multi)
        val selector = page.wallet as CardProviderSelector
        // With provider CIPHERTEXT, the selector must ask the page for card data that carries a
        // walletId in vendorRequestData.
        selector.addToWallet("""{"provider":"CIPHERTEXT","paymentNetwork":"VISA","cardholderName":"Pat Doe","cardNickname":"Everyday","lastFour":"4242","luminAccountId":"acct-1","cardId":"card-1"}""")
        val request = JSONObject(page.argument(page.next("getEncryptedCardData")))
        assertNotNull(request.getJSONObject("vendorRequestData").getString("walletId"))
        assertEquals("acct-1", request.getString("luminAccountId"))

        // Answering with the opaque card and its holder details must push exactly one token into
        // Google Pay and report the card as in the wallet.
        selector.getEncryptedCardDataCompletionHandler("""{"provider":"CIPHERTEXT","resultCode":"OK","encryptedCardData":"opaque-card","vendorResponseData":""" +
            """{"cardholderName":"Pat Doe","cardNetwork":"VISA","cardNickname":"Everyday","lastFour":"4242","address":{"zipCode":"12345-6789","countryCode":"US"}}}""")
        assertEquals("cardInWalletStatus(\"4242\", 'true');", page.next("cardInWalletStatus"))
        assertEquals(TapAndPay.TOKEN_PROVIDER_VISA, TapAndPay.getClient(app).listTokens().result.single().tokenServiceProvider)
    }

    @Test
    fun addToWalletPushesTheCardNetworksCardIntoGooglePay() {
        val page = WalletPage()
        page.config("""{"walletProvider":"VISA_SDK","walletProviderClientId":"client-1"}""")
        val wallet = page.wallet as VisaSdkService
        visaWallets(page, wallet)
        // After the status flow, adding the card must send the wallets again with
        // AlreadyProvisioned and leave one token in Google Pay.
        wallet.addToWallet("""{"lastFour":"4242"}""")
        assertEquals("AlreadyProvisioned", JSONArray(page.argument(page.next("setSupportedWallets"))).getJSONObject(0).getString("status"))
        assertEquals(TapAndPay.TOKEN_PROVIDER_VISA, TapAndPay.getClient(app).listTokens().result.single().tokenServiceProvider)
    }

    @Test
    fun aCardTheNetworkRefusesIsReportedAsAFailure() {
        val page = WalletPage()
        page.config("""{"walletProvider":"VISA_SDK","walletProviderClientId":"client-1"}""")
        val wallet = page.wallet as VisaSdkService
        // An expiry the network refuses, which makes the add fail.
        visaWallets(page, wallet, expiry = "2020-01")
        wallet.addToWallet("""{"lastFour":"4242"}""")
        page.await { ShadowToast.showedToast("Failed to add card") }
        // A failed add sends no wallet list to the page and leaves Google Pay without tokens.
        assertFalse(page.received.any { it.startsWith("setSupportedWallets(") })
        assertTrue(TapAndPay.getClient(app).listTokens().result.isEmpty())
    }

    @Test
    fun configureStopsAtItsHiddenStringsSoOnlyWalletInitFetchesTheNonce() {
        val page = WalletPage()
        page.config("""{"walletProvider":"VISA_SDK","walletProviderClientId":"client-1"}""")
        // Idling three seconds of main-looper time lets any delayed configure steps run before the
        // checks below.
        page.screen.idle(3000)
        assertSame(app, ApplicationContextProvider.context)
        // The SDK's config still cannot be read and the provisioning interface stays null, so
        // configuring alone sets up no nonce fetch.
        assertTrue(runCatching { InAppCoreManager.config }.isFailure)
        assertEquals(null, VisaSdkService::class.java.getDeclaredField("pushProvisioningInterface").apply { isAccessible = true }.get(page.wallet))
    }

    @Test
    fun onceTheDeviceHasAWalletTheStatusCheckStopsAndThePageIsAskedAgain() {
        val page = WalletPage()
        // A card in Google Pay gives the device a wallet, which changes how the status check ends.
        page.cardInGooglePay("1111")
        page.config("""{"walletProvider":"VISA_SDK","walletProviderClientId":"client-1"}""")
        val wallet = page.wallet as VisaSdkService
        wallet.walletInit(visaCard)
        val nonce = JSONObject(page.argument(page.next("getEncryptedCardData"))).getString("nonceJws")
        wallet.getEncryptedCardDataCompletionHandler(JSONObject().put("resultCode", "OK").put("encryptedCardData", encryptedCard(nonce)).toString())
        // Instead of the wallet list, the first answer draws a second request with a different
        // nonce.
        val again = JSONObject(page.argument(page.next("getEncryptedCardData"))).getString("nonceJws")
        assertFalse(nonce == again)
        assertFalse(page.received.any { it.startsWith("setSupportedWallets(") })
        wallet.getEncryptedCardDataCompletionHandler(JSONObject().put("resultCode", "OK").put("encryptedCardData", encryptedCard(again)).toString())
        // The second answer ends in the status toast, and no further card-data request follows it.
        page.await { ShadowToast.showedToast("Failed to get Wallet Status") }
        assertFalse(page.received.any { it.startsWith("getEncryptedCardData(") })
    }

    @Test
    fun theNoncesHeaderIsReadAsBase64Url() {
        val wallet = VisaSdkService()
        // The header is encoded URL-safe and unpadded, the way a JWS segment is, so
        // isNonceStillValid must decode it that way to find exp.
        val header = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"alg":"HS256","kid":"??","exp":4102444800}""".toByteArray())
        // The private signedNonce is set by reflection to three dot-separated segments, and only
        // the header segment is meant to matter here.
        VisaSdkService::class.java.getDeclaredField("signedNonce").apply { isAccessible = true }.set(wallet, "$header.bm9uY2U.c2ln")
        assertTrue(wallet.isNonceStillValid())
    }

    @Test
    fun aCardAlreadyInGooglePayIsNotPushedAgain() {
        val page = WalletPage()
        page.cardInGooglePay("4242")
        page.config("""{"walletProvider":"CIPHERTEXT"}""")
        (page.wallet as CiphertextService).addToWallet("""{"paymentNetwork":"VISA","cardholderName":"Pat Doe","cardNickname":"Everyday","lastFour":"4242","luminAccountId":"acct-1","cardId":"card-1"}""")
        // A card already in Google Pay ends in this toast, and the page is never asked for its
        // card data.
        page.await { ShadowToast.showedToast("Card already in wallet") }
        assertFalse(page.received.any { it.startsWith("getEncryptedCardData(") })
    }

    @Test
    fun aFailedCardDataAnswerIsRetriedOnceThenShownAsAnError() {
        val page = WalletPage()
        page.config("""{"walletProvider":"VISA_SDK","walletProviderClientId":"client-1"}""")
        val wallet = page.wallet as VisaSdkService
        wallet.walletInit(visaCard)
        page.next("getEncryptedCardData")
        // The first ERROR answer draws exactly one more request, and the second ERROR shows the
        // status error toast.
        wallet.getEncryptedCardDataCompletionHandler("""{"resultCode":"ERROR"}""")
        page.next("getEncryptedCardData")
        wallet.getEncryptedCardDataCompletionHandler("""{"resultCode":"ERROR"}""")
        assertTrue(ShadowToast.showedToast("Google Wallet status error"))
    }
}
