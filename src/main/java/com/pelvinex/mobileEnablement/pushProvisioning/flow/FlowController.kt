package com.pelvinex.mobileEnablement.pushProvisioning.flow

import com.pelvinex.mobileEnablement.pushProvisioning.session.ProvisioningSession

/**
 * Controls the provisioning flow lifecycle.
 *
 * This class wraps a ProvisioningSession to provide start/stop control
 * over the card provisioning process. It acts as a thin facade that
 * delegates actual provisioning operations to the underlying session.
 */
class FlowController(
    /**
     * The delegate provisioning session that performs the actual provisioning.
     */
    private val delegate: ProvisioningSession
) : ProvisioningFlow {

    /**
     * Starts the provisioning flow.
     */
    fun start() {
        delegate.start()
    }

    /**
     * Stops the provisioning flow.
     */
    fun stop() {
        delegate.stop()
    }
}
