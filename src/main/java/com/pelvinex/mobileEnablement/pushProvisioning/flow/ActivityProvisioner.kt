package com.pelvinex.mobileEnablement.pushProvisioning.flow

import android.app.Activity
import com.pelvinex.mobileEnablement.pushProvisioning.provisioning.CardProvisioner
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.AddressInfo
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.CardBrand

/**
 * Facilitates card provisioning from an activity context.
 */
class ActivityProvisioner(
    /**
     * Reference to the hosting activity.
     */
    private val activity: Activity,

    /**
     * Card provisioner instance that handles actual provisioning.
     */
    private val host: CardProvisioner,
) : ProvisioningFlow {

    /**
     * Launches the default provisioning flow.
     *
     * Uses request code 1001.
     */
    fun launchDefault() {
        host.openAuthentication(activity, 1_001)
    }

    /**
     * Launches provisioning for a specific token.
     *
     * @param tokenId The token identifier
     * @param brand The card brand
     * @param mode The provisioning mode
     */
    fun launchWith(tokenId: String, brand: CardBrand, mode: Int) {
        host.launchProvisioning(activity, tokenId, brand, mode)
    }

    /**
     * Submits token data for processing.
     *
     * @param data The payload data
     * @param address Address information
     * @param name Name passed to the provisioner
     * @param brand Card brand
     */
    fun submitPayload(data: ByteArray, address: AddressInfo, name: String, brand: CardBrand) {
        // Uses request code 1000
        host.provision(activity, 1_000, data, address, name, brand)
    }
}
