package com.pelvinex.mobileEnablement.pushProvisioning

import android.content.Context

/**
 * The push-provisioning interface that the factory hands out.
 */
internal class PushProvisioningService(private val listener: VisaPushProvisioningListener) : VisaPushProvisioningInterface {
    override fun initialize() {}

    override fun getSupportedWallets(request: VPSupportedWalletRequest) {}

    override fun startCardProvisioning(context: Context, request: VPCardProvisioningRequest) {}
}
