/*
 * Declares the callbacks through which a VisaPushProvisioningInterface answers: one success and
 * one failure for each of its three calls. Each callback passes the interface that answered, so
 * one listener can serve several interfaces.
 */
package com.pelvinex.mobileEnablement.pushProvisioning

/**
 * The answers of a [VisaPushProvisioningInterface], on the main thread.
 */
interface VisaPushProvisioningListener {
    /**
     * Carries the signed nonce, whose header's exp tells, in seconds, when it expires.
     */
    fun initializationSuccess(pushProvisioningInterface: VisaPushProvisioningInterface, response: VPInitResponse)
    fun initializationFailure(pushProvisioningInterface: VisaPushProvisioningInterface, error: VPError)
    fun supportedWalletSuccess(pushProvisioningInterface: VisaPushProvisioningInterface, response: VPSupportedWalletResponse)
    fun supportedWalletFailure(pushProvisioningInterface: VisaPushProvisioningInterface, error: VPError)
    fun cardProvisioningSuccess(pushProvisioningInterface: VisaPushProvisioningInterface, response: VPCardProvisioningResponse)
    fun cardProvisioningFailure(pushProvisioningInterface: VisaPushProvisioningInterface, error: VPError)
}
