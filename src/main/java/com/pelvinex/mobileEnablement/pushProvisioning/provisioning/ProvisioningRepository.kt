package com.pelvinex.mobileEnablement.pushProvisioning.provisioning

import android.app.Activity
import android.content.Context
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.TokenInfo
import com.google.android.gms.tapandpay.issuer.UserAddress
import com.google.android.gms.tasks.Tasks
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.CardBrand
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * CardProvisioner's way to Google Pay (TapAndPay). The queries wait for TapAndPay's answer on the calling
 * thread, which must not be the main one; the Activity calls answer in that activity's onActivityResult.
 */
class ProvisioningRepository(context: Context) {
    private val client = TapAndPay.getClient(context)

    /** The device's active wallet id: the wallet whose tokens the status check looks at. Failure without a wallet. */
    fun fetchToken(callback: ProvisionCallback) {
        val result = try {
            FetchResult.Success(Tasks.await(client.activeWalletId))
        } catch (e: ExecutionException) {
            FetchResult.Failure
        }
        callback.onResult(result)
    }

    fun listTokens(handler: ProvisionHandler) {
        val tokens = try {
            Tasks.await(client.listTokens())
        } catch (e: ExecutionException) {
            null
        }
        if (tokens != null) handler.onTokens(tokens) else handler.onError()
    }

    suspend fun loadTokenData(): List<TokenInfo> = withContext(Dispatchers.IO) { Tasks.await(client.listTokens()) }

    /** Opens the wallet's own set-up screen. */
    fun openAuthentication(activity: Activity, requestCode: Int) {
        client.createWallet(activity, requestCode)
    }

    /** Resumes the token issuerTokenId that waits for the card holder's verification. */
    fun launchProvisioning(activity: Activity, issuerTokenId: String, cardBrand: CardBrand, requestCode: Int) {
        client.tokenize(activity, issuerTokenId, tokenServiceProvider(cardBrand), null, network(cardBrand), requestCode)
    }

    fun provision(activity: Activity, requestCode: Int, opaquePaymentCard: ByteArray, address: UserAddress, displayName: String, cardBrand: CardBrand) {
        val request = PushTokenizeRequest.Builder()
            .setOpaquePaymentCard(opaquePaymentCard)
            .setNetwork(network(cardBrand))
            .setTokenServiceProvider(tokenServiceProvider(cardBrand))
            .setDisplayName(displayName)
            .setUserAddress(address)
            .build()
        client.pushTokenize(activity, request, requestCode)
    }

    private fun network(cardBrand: CardBrand) = when (cardBrand) {
        CardBrand.VISA -> TapAndPay.CARD_NETWORK_VISA
        CardBrand.MASTER_CARD -> TapAndPay.CARD_NETWORK_MASTERCARD
    }

    private fun tokenServiceProvider(cardBrand: CardBrand) = when (cardBrand) {
        CardBrand.VISA -> TapAndPay.TOKEN_PROVIDER_VISA
        CardBrand.MASTER_CARD -> TapAndPay.TOKEN_PROVIDER_MASTERCARD
    }
}
