/*
 * Talks to the push-provisioning server in steps that run in order. initialize fetches a signed
 * nonce. getSupportedWallets posts the card's encPayload, reads back the card and its wallets, and
 * remembers the encPayload. startCardProvisioning sends that remembered encPayload with the chosen
 * wallet to fetch the opaque payment card. Each step goes through call, which runs post on the IO
 * dispatcher and maps any thrown exception to a VPError; the remembered encPayload is the only
 * state kept between steps.
 */
package com.pelvinex.mobileEnablement.pushProvisioning

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.pelvinex.mobileEnablement.displayCard.environment.EnvironmentConfigurations
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppEnvironment
import com.pelvinex.mobileEnablement.module.inAppCore.ApplicationContextProvider
import com.pelvinex.mobileEnablement.module.inAppCore.InAppCoreManager
import com.pelvinex.mobileEnablement.pushProvisioning.flow.ProvisioningActivity
import com.pelvinex.mobileEnablement.pushProvisioning.provisioning.CardProvisioner
import com.pelvinex.mobileEnablement.pushProvisioning.storage.SecureStorage
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.AddressInfo
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.CardBrand
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.CardInfo
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * The push-provisioning interface that the factory hands out. The nonce, the wallets for a card and the card's
 * opaque payment card come from the card network's push-provisioning server of the environment the in-app core
 * was configured with (production when it was not); the card's Google Pay status comes from CardProvisioner, and
 * ProvisioningActivity pushes the card into Google Pay. Answers reach the listener on the main thread.
 */
internal class PushProvisioningService(private val listener: VisaPushProvisioningListener) : VisaPushProvisioningInterface {
    /**
     * The environment is fixed when the service is built. If reading InAppCoreManager.config
     * throws, the Production name is used, and forEnvironment turns any name other than Sandbox,
     * in any case, into the production server.
     */
    private val environment = EnvironmentConfigurations.forEnvironment(
        runCatching { InAppCoreManager.config.environment }.getOrDefault(VisaInAppEnvironment.Production.name)
    )
    private val settings = object : SecureStorage {}

    /** The card of the last successful getSupportedWallets, which startCardProvisioning pushes. */
    @Volatile
    private var encPayload: String? = null

    /**
     * The nonce request sends an empty JSON object, and an answer without signedNonce throws a
     * JSONException that call reports as SDK_ERROR.
     */
    override fun initialize() = call({ post("nonce", JSONObject()).getString("signedNonce") }, { signedNonce ->
        listener.initializationSuccess(this, VPInitResponse(signedNonce))
    }, { listener.initializationFailure(this, it) })

    override fun getSupportedWallets(request: VPSupportedWalletRequest) = call({
        val answer = post("wallets", JSONObject().put("encPayload", request.encPayload))
        val card = answer.getJSONObject("card")
        val status = CardProvisioner(ApplicationContextProvider.context, cardInfo(card), settings).provisionAsync()
        val wallets = answer.getJSONArray("wallets")
        // The card is remembered only after the post, the status lookup and the wallets array all
        // succeeded, so a failed call keeps the previous card. The one status goes to every
        // wallet. Codes naming no VPSupportedWalletCode are dropped before valueOf, so they never
        // fail the call, but a wallet without a name or category does.
        encPayload = request.encPayload
        (0 until wallets.length()).map { wallets.getJSONObject(it) }
            .filter { wallet -> VPSupportedWalletCode.values().any { it.name == wallet.getString("code") } }
            .map { wallet ->
                VPSupportedWallet(
                    VPSupportedWalletCode.valueOf(wallet.getString("code")),
                    status.status,
                    wallet.getString("name"),
                    status.reason.takeIf { it.isNotEmpty() }?.let { VPReason(it) },
                    wallet.getString("category"),
                    wallet.optString("logoImageUrlString").takeIf { it.isNotEmpty() },
                    status.status == VPProvisionStatus.AlreadyProvisionedAndSetAsDefault
                )
            }
    }, { listener.supportedWalletSuccess(this, VPSupportedWalletResponse(it)) }, { listener.supportedWalletFailure(this, it) })

    override fun startCardProvisioning(context: Context, request: VPCardProvisioningRequest) = call({
        // Without an earlier successful getSupportedWallets this fails with NO_CARD, which call
        // passes to the listener unchanged.
        val payload = encPayload ?: throw VPException(VPError("NO_CARD", "getSupportedWallets did not name a card"))
        post("opc", JSONObject().put("encPayload", payload).put("walletCode", request.walletCode.name))
    }, { answer ->
        try {
            // This block runs on the main thread inside call's success handler, outside call's own
            // error mapping, so the try turns any parse or launch error into SDK_ERROR.
            val card = answer.getJSONObject("card")
            val address = answer.getJSONObject("address")
            // The pending data is set before the activity is started, and its callback turns a
            // null issuer token id into WALLET_DECLINED.
            ProvisioningActivity.pending = ProvisioningActivity.Provisioning(
                cardInfo(card),
                Base64.decode(answer.getString("opaquePaymentCard"), Base64.NO_WRAP),
                AddressInfo(
                    address.optString("addressLine1"), address.optString("addressLine2"), address.optString("stateProvinceCode"),
                    address.optString("city"), address.optString("phoneNumber"), address.optString("postalCode"),
                    address.optString("countryCode")
                ),
                answer.getString("displayName"),
                settings
            ) { issuerTokenId ->
                if (issuerTokenId != null) {
                    listener.cardProvisioningSuccess(this, VPCardProvisioningResponse(request.walletCode, issuerTokenId))
                } else {
                    listener.cardProvisioningFailure(this, VPError("WALLET_DECLINED", "the wallet did not add the card"))
                }
            }
            // FLAG_ACTIVITY_NEW_TASK lets the context be a non-Activity one, such as the
            // application context.
            context.startActivity(Intent(context, ProvisioningActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            listener.cardProvisioningFailure(this, VPError("SDK_ERROR", e.toString()))
        }
    }, { listener.cardProvisioningFailure(this, it) })

    /**
     * The brand must equal a CardBrand name exactly, or valueOf throws and the step fails with
     * SDK_ERROR.
     */
    private fun cardInfo(card: JSONObject) = CardInfo(card.getString("last4"), CardBrand.valueOf(card.getString("brand")))

    /** Runs work off the main thread, then hands its result or its error to the main thread. */
    private fun <T> call(work: suspend () -> T, success: (T) -> Unit, failure: (VPError) -> Unit) {
        // Every call gets its own scope tied to no lifecycle, so nothing cancels work already
        // started.
        CoroutineScope(Dispatchers.IO).launch {
            val result = try {
                Result.success(work())
            } catch (e: Exception) {
                Result.failure(e)
            }
            withContext(Dispatchers.Main) {
                // A VPException keeps its VPError, an IOException becomes NETWORK_ERROR, and
                // anything else, such as a JSONException, becomes SDK_ERROR.
                result.fold(success) { e ->
                    failure(
                        when (e) {
                            is VPException -> e.error
                            is IOException -> VPError("NETWORK_ERROR", e.toString())
                            else -> VPError("SDK_ERROR", e.toString())
                        }
                    )
                }
            }
        }
    }

    /**
     * post blocks until the server answers, so it is only called from work inside call, on the IO
     * dispatcher.
     */
    private fun post(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url(environment.baseUrl + "/vpp/v1/" + path)
            .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
        http.newCall(request).execute().use { response ->
            val text = response.body()?.string().orEmpty()
            // A successful but empty or non-JSON body makes JSONObject throw, which ends as
            // SDK_ERROR.
            if (response.isSuccessful) return JSONObject(text)
            // A non-JSON error body falls back to an empty object. For example, a 503 with body
            // busy gives code HTTP_503, message busy, and the X-Correlation-Id header, or an empty
            // string when that header is missing.
            val error = try {
                JSONObject(text)
            } catch (e: JSONException) {
                JSONObject()
            }
            throw VPException(
                VPError(
                    error.optString("errorCode", "HTTP_" + response.code()), error.optString("message", text),
                    response.header("X-Correlation-Id").orEmpty()
                )
            )
        }
    }

    private class VPException(val error: VPError) : Exception(error.toString())

    private companion object {
        /**
         * One client is shared by every instance, so all requests share its connection pool.
         */
        val http = OkHttpClient()
    }
}
