/*
 * Turns a failed status-update network result, whose success payload would be an OkHttp Response,
 * into an API error for the listener, built from the network error.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.token

import com.pelvinex.mobileEnablement.pushProvisioning.errors.ErrorFactory
import com.pelvinex.mobileEnablement.tlcmFeature.VTLUpdateTokenStatusListener
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLErrorType
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult

import okhttp3.Response

internal class UpdateStatusFailureTask(
    private val listener: VTLUpdateTokenStatusListener,
    private val owner: TokenHelper,
    private val result: NetworkResult<Response>
) {
    fun runSuspend() {
        // Callers must pass a Failure; any other subtype throws ClassCastException.
        val failure = result as NetworkResult.Failure
        listener.updateTokenStatusFailure(owner, ErrorFactory.fromNetworkError(VTLErrorType.ApiError, failure.error))
    }
}
