/*
 * Implements the token lifecycle calls over HTTP. Each call posts a JSON body under the
 * environment's /vtl/v1 path from an IO coroutine, then switches to the main thread and hands the
 * result to a task that answers the listener. The environment and the HTTP client are fixed once,
 * when the object is built, from the in-app core's settings. If reading those settings throws,
 * they fall back to production and a default HTTP configuration. mapTokenList turns the server's
 * token list into the listener's response, and the tasks reach it through the companion.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.token

import com.pelvinex.mobileEnablement.displayCard.environment.EnvironmentConfigurations
import com.pelvinex.mobileEnablement.displayCard.network.HttpClientFactory
import com.pelvinex.mobileEnablement.displayCard.network.NetworkCallHelper
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppEnvironment
import com.pelvinex.mobileEnablement.module.inAppCore.InAppCoreManager
import com.pelvinex.mobileEnablement.service.JsonUtil
import com.pelvinex.mobileEnablement.tlcmFeature.VTLTokenDetailsListener
import com.pelvinex.mobileEnablement.tlcmFeature.VTLUpdateTokenStatusListener
import com.pelvinex.mobileEnablement.tlcmFeature.VisaTLCMInterface
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLListTokenDetailsRequest
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLTokenDetails
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLTokenDetailsResponse
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLUpdateTokenStatusRequest
import com.pelvinex.mobileEnablement.tlcmService.remote.data.ApplyTokenLifeCycleRequest
import com.pelvinex.mobileEnablement.tlcmService.remote.data.ListTokenResponse
import com.pelvinex.mobileEnablement.tlcmService.remote.data.ListTokensRequest
import com.pelvinex.mobileEnablement.tlcmService.remote.data.TokenMetaData
import com.pelvinex.mobileFoundation.dataProvider.HttpConfiguration
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/** The tasks name this class by its other name. */
typealias TokenHelper = VisaTLCMInterfaceImpl

/**
 * The token lifecycle interface that VisaTLCMInterfaceFactory hands out: it calls the token lifecycle server of the
 * environment the in-app core was configured with (production when it was not) and answers through the tasks on
 * the main thread.
 */
class VisaTLCMInterfaceImpl : VisaTLCMInterface {
    /**
     * Falls back to the Production environment whenever reading the core's config throws.
     */
    private val environment = EnvironmentConfigurations.forEnvironment(
        runCatching { InAppCoreManager.config.environment }.getOrDefault(VisaInAppEnvironment.Production.name)
    )
    /**
     * One client serves both calls. The fallback configuration turns off sandbox, logging and SSL,
     * sets no offline interceptor, and keeps the 10-second timeouts.
     */
    private val helper = NetworkCallHelper(
        HttpClientFactory.createConfiguredOkHttpClient(
            runCatching { InAppCoreManager.httpConfiguration }.getOrDefault(HttpConfiguration(false, false, null, false))
        )
    )

    override fun listTokenDetails(request: VTLListTokenDetailsRequest, listener: VTLTokenDetailsListener) {
        // Copies the wallet account id and last four digits into the server's metadata, which is
        // null when the request carries none.
        val metaData = request.tokenMetaData?.let { TokenMetaData(it.clientWalletAccountId, it.tokenLast4) }
        CoroutineScope(Dispatchers.IO).launch {
            // A thrown exception becomes null, which the else branch below reports as an API
            // error.
            val result = runCatching {
                helper.execute<ListTokenResponse>(post("tokens", ListTokensRequest(request.encPayload, metaData)), ListTokenResponse::class.java)
            }.getOrNull()
            withContext(Dispatchers.Main) {
                when (result) {
                    is NetworkResult.Success -> TokenListSuccessTask(listener, this@VisaTLCMInterfaceImpl, result).runSuspend()
                    is NetworkResult.Failure -> TokenListFailureTask(listener, this@VisaTLCMInterfaceImpl, result).runSuspend()
                    else -> TokenListApiErrorTask(listener, this@VisaTLCMInterfaceImpl).runSuspend()
                }
            }
        }
    }

    override fun updateTokenStatus(request: VTLUpdateTokenStatusRequest, listener: VTLUpdateTokenStatusListener) {
        val body = ApplyTokenLifeCycleRequest(
            request.tokenRequestorId, request.tokenReferenceId, request.operationType.toString(),
            request.operationReason.toString(), request.encPayload
        )
        CoroutineScope(Dispatchers.IO).launch {
            // The success task receives no result, so the response body is never read.
            val result = runCatching { helper.execute<Response>(post("tokens/lifecycle", body), Response::class.java) }.getOrNull()
            withContext(Dispatchers.Main) {
                // Unlike listTokenDetails, any non-null result that is not a Failure counts as
                // success here.
                when (result) {
                    is NetworkResult.Failure -> UpdateStatusFailureTask(listener, this@VisaTLCMInterfaceImpl, result).runSuspend()
                    null -> UpdateStatusApiErrorTask(listener, this@VisaTLCMInterfaceImpl).runSuspend()
                    else -> UpdateStatusSuccessTask(listener, this@VisaTLCMInterfaceImpl).runSuspend()
                }
            }
        }
    }

    /**
     * For example, path "tokens" with base URL B posts to B/vtl/v1/tokens, with the body
     * serialized to JSON.
     */
    private fun post(path: String, body: Any) = Request.Builder().url(environment.baseUrl + "/vtl/v1/" + path)
        .post(RequestBody.create(MediaType.parse("application/json"), JsonUtil.convertObjectToJson(body))).build()

    /**
     * Copies each server token, in order, into the listener's response type.
     */
    private fun mapTokenList(response: ListTokenResponse) = VTLTokenDetailsResponse().apply {
        response.forEach { add(VTLTokenDetails(it.tokenRequestorId, it.tokenRequestorName, it.tokenReferenceId, it.tokenType, it.tokenStatus)) }
    }

    companion object {
        /**
         * Lets the tasks reach the private mapper through an instance of this class.
         */
        internal fun mapTokenList(owner: VisaTLCMInterfaceImpl, response: ListTokenResponse) = owner.mapTokenList(response)
    }
}
