/*
 * Carries the answers of ProvisioningRepository's blocking TapAndPay queries back to their
 * callers.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.provisioning

import com.google.android.gms.tapandpay.issuer.TokenInfo

/** What ProvisioningRepository.fetchToken found. */
sealed class FetchResult {
    /**
     * token holds the device's active wallet id.
     */
    class Success(val token: String) : FetchResult()
    object Failure : FetchResult()
}

interface ProvisionCallback {
    fun onResult(result: FetchResult)
}

interface ProvisionHandler {
    fun onTokens(tokens: List<TokenInfo>)
    fun onError()
}
