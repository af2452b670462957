/*
 * Adapts the TLCM token-details listener to the plugin's TokenDetailsCallback. A successful
 * response is converted item by item into a TokenDetailsList, and a failure's VTLError is
 * translated through ErrorMapper before it reaches the callback. Each forwarder wraps one
 * callback, and the VisaTLCMInterface argument of both listener methods is not used.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.provider

import com.pelvinex.mobileEnablement.pushProvisioning.plugin.TokenDetailsCallback
import com.pelvinex.mobileEnablement.pushProvisioning.model.TokenDetailsItem
import com.pelvinex.mobileEnablement.pushProvisioning.model.TokenDetailsList
import com.pelvinex.mobileEnablement.pushProvisioning.mapper.ErrorMapper
import com.pelvinex.mobileEnablement.tlcmFeature.VTLTokenDetailsListener
import com.pelvinex.mobileEnablement.tlcmFeature.VisaTLCMInterface
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLError
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLTokenDetailsResponse

class TokenDetailsForwarder internal constructor(private val callback: TokenDetailsCallback) :
    VTLTokenDetailsListener {

    override fun listTokenDetailsSuccess(
        tlcmInterface: VisaTLCMInterface,
        response: VTLTokenDetailsResponse
    ) {
        callback.getTokenDetailsSuccess(response.toTokenList())
    }

    /**
     * Only the mapped error is passed on, so the callback never sees the raw VTLError.
     */
    override fun listTokenDetailsFailure(tlcmInterface: VisaTLCMInterface, error: VTLError) {
        callback.getTokenDetailsFailure(ErrorMapper.mapError(error))
    }

    /**
     * Builds a fresh list in the response's iteration order. TokenDetailsItem takes requestor id
     * and name first, then reference id, type and status, which differs from the order the fields
     * are read above, so keep that argument order when editing.
     */
    private fun VTLTokenDetailsResponse.toTokenList(): TokenDetailsList {
        val list = TokenDetailsList()
        forEach {
            val tokenReferenceId = it.tokenReferenceId
            val tokenRequestorId = it.tokenRequestorId
            val tokenRequestorName = it.tokenRequestorName
            val tokenStatus = it.tokenStatus
            val tokenType = it.tokenType
            list.add(
                TokenDetailsItem(
                    tokenRequestorId,
                    tokenRequestorName,
                    tokenReferenceId,
                    tokenType,
                    tokenStatus
                )
            )
        }
        return list
    }
}
