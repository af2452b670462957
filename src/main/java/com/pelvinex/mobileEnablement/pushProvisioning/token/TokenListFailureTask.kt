/*
 * Forwards a failed token-list network result to the listener as an API error built from the
 * underlying network error, tagged with the owning TokenHelper.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.token

import com.pelvinex.mobileEnablement.pushProvisioning.errors.ErrorFactory
import com.pelvinex.mobileEnablement.tlcmFeature.VTLTokenDetailsListener
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLErrorType
import com.pelvinex.mobileEnablement.tlcmService.remote.data.ListTokenResponse
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult

internal class TokenListFailureTask(
    private val listener: VTLTokenDetailsListener,
    private val owner: TokenHelper,
    private val result: NetworkResult<ListTokenResponse>
) {
    fun runSuspend() {
        // Requires a Failure result; any other NetworkResult subtype makes this cast throw
        // ClassCastException.
        val failure = result as NetworkResult.Failure
        listener.listTokenDetailsFailure(owner, ErrorFactory.fromNetworkError(VTLErrorType.ApiError, failure.error))
    }
}
