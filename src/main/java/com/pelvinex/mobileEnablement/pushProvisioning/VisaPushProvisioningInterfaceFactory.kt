package com.pelvinex.mobileEnablement.pushProvisioning

object VisaPushProvisioningInterfaceFactory {
    /**
     * A new interface that reports to listener. otherInfo is reserved.
     */
    fun createPushProvisioningInterface(listener: VisaPushProvisioningListener, otherInfo: Any?): VisaPushProvisioningInterface =
        PushProvisioningService(listener)
}
