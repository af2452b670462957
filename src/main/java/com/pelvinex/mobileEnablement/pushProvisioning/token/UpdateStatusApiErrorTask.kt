/*
 * Reports a token status update failure to the listener as a generic API error with no network
 * detail attached, naming the owning TokenHelper as the source.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.token

import com.pelvinex.mobileEnablement.pushProvisioning.errors.ErrorFactory
import com.pelvinex.mobileEnablement.tlcmFeature.VTLUpdateTokenStatusListener
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLErrorType

internal class UpdateStatusApiErrorTask(
    private val listener: VTLUpdateTokenStatusListener,
    private val owner: TokenHelper
) {
    fun runSuspend() {
        listener.updateTokenStatusFailure(owner, ErrorFactory.createError(VTLErrorType.ApiError))
    }
}
