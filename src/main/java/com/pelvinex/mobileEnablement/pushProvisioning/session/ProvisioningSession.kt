package com.pelvinex.mobileEnablement.pushProvisioning.session

/**
 * A provisioning run that a FlowController starts and stops.
 */
interface ProvisioningSession {
    fun start()
    fun stop()
}
