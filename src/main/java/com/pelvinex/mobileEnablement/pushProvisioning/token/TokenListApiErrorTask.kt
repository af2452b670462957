/*
 * Reports a list-token-details failure to the listener as a generic API error that carries no
 * network detail, identifying the TokenHelper that issued the request.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.token

import com.pelvinex.mobileEnablement.pushProvisioning.errors.ErrorFactory
import com.pelvinex.mobileEnablement.tlcmFeature.VTLTokenDetailsListener
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLErrorType

internal class TokenListApiErrorTask(
    private val listener: VTLTokenDetailsListener,
    private val owner: TokenHelper
) {
    fun runSuspend() {
        listener.listTokenDetailsFailure(owner, ErrorFactory.createError(VTLErrorType.ApiError))
    }
}
