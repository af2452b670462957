/*
 * Bridges TLCM token-status update results to a TokenStatusCallback. Success is forwarded with no
 * payload, and a failure's VTLError is passed through ErrorMapper first. The VisaTLCMInterface
 * argument of both listener methods is ignored, so the callback learns only the outcome.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.provider

import com.pelvinex.mobileEnablement.pushProvisioning.plugin.TokenStatusCallback
import com.pelvinex.mobileEnablement.pushProvisioning.mapper.ErrorMapper
import com.pelvinex.mobileEnablement.tlcmFeature.VTLUpdateTokenStatusListener
import com.pelvinex.mobileEnablement.tlcmFeature.VisaTLCMInterface
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLError

class TokenStatusForwarder internal constructor(private val tokenStatusCallback: TokenStatusCallback) :
    VTLUpdateTokenStatusListener {

    override fun updateTokenStatusSuccess(tlcmInterface: VisaTLCMInterface) {
        tokenStatusCallback.updateTokenStatusSuccess()
    }

    override fun updateTokenStatusFailure(tlcmInterface: VisaTLCMInterface, error: VTLError) {
        tokenStatusCallback.updateTokenStatusFailure(ErrorMapper.mapError(error))
    }

}
