package com.pelvinex.mobileEnablement.pushProvisioning.provider

import com.pelvinex.mobileEnablement.pushProvisioning.plugin.ProvisioningHandler
import com.pelvinex.mobileEnablement.pushProvisioning.plugin.TokenDetailsCallback
import com.pelvinex.mobileEnablement.pushProvisioning.plugin.TokenStatusCallback
import com.pelvinex.mobileEnablement.pushProvisioning.model.TokenListRequest
import com.pelvinex.mobileEnablement.pushProvisioning.model.TokenStatusRequest
import com.pelvinex.mobileEnablement.tlcmFeature.VisaTLCMInterface
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLListTokenDetailsRequest
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLTokenMetaData
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLUpdateTokenStatusRequest

class TlcmProvisioner : ProvisioningHandler {

    private val tlcmLazy: Lazy<VisaTLCMInterface> = lazy(InterfaceSupplier.instance)

    private fun getTlcmInterface(): VisaTLCMInterface = tlcmLazy.value

    /** @return Name of this feature */
    override fun getFeatureName(): String = "TLCMPlugFeatureMepProvisioning"

    /**
     * Invoke the TLCM plugin to retrieve the list of the token details
     *
     * @param tokenListRequest token list request object
     * @param tokenDetailsCallback callback to forward response back
     *
     */
    override fun listTokenDetails(
        tokenListRequest: TokenListRequest,
        tokenDetailsCallback: TokenDetailsCallback
    ) {
        val options = VTLListTokenDetailsRequest(
            tokenListRequest.accountId,
            VTLTokenMetaData(
                tokenListRequest.tokenMetaData?.tokenRequestorId,
                tokenListRequest.tokenMetaData?.tokenReferenceId
            )
        )
        getTlcmInterface().listTokenDetails(options, TokenDetailsForwarder(tokenDetailsCallback))
    }

    /**
     * Invoke the TLCM plugin to update the token status
     *
     * @param tokenStatusRequest token status request object
     * @param tokenStatusCallback callback to forward response back
     *
     */
    override fun updateTokenStatus(tokenStatusRequest: TokenStatusRequest, tokenStatusCallback: TokenStatusCallback) {
        getTlcmInterface().updateTokenStatus(
            VTLUpdateTokenStatusRequest(
                tokenStatusRequest.tokenRequestorId,
                tokenStatusRequest.tokenReferenceId,
                tokenStatusRequest.operation,
                tokenStatusRequest.reasonCode,
                tokenStatusRequest.reasonDescription
            ),
            TokenStatusForwarder(tokenStatusCallback)
        )
    }

}
