package com.pelvinex.mobileEnablement.tlcmFeature

import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLError
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLListTokenDetailsRequest
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLTokenDetailsResponse
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLUpdateTokenStatusRequest

/**
 * The token lifecycle calls: the tokens of a card, and suspending, resuming or deleting one of them. Answers reach
 * the listener on the main thread.
 */
interface VisaTLCMInterface {
    fun listTokenDetails(request: VTLListTokenDetailsRequest, listener: VTLTokenDetailsListener)

    fun updateTokenStatus(request: VTLUpdateTokenStatusRequest, listener: VTLUpdateTokenStatusListener)
}

interface VTLTokenDetailsListener {
    fun listTokenDetailsSuccess(tlcmInterface: VisaTLCMInterface, response: VTLTokenDetailsResponse)

    fun listTokenDetailsFailure(tlcmInterface: VisaTLCMInterface, error: VTLError)
}

interface VTLUpdateTokenStatusListener {
    fun updateTokenStatusSuccess(tlcmInterface: VisaTLCMInterface)

    fun updateTokenStatusFailure(tlcmInterface: VisaTLCMInterface, error: VTLError)
}

interface VTLInitialisationListener {
    fun onSDKInitialized(initialized: Boolean, tlcmInterface: VisaTLCMInterface, error: VTLError?)
}
