package com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning

import com.pelvinex.mobileEnablement.pushProvisioning.VPProvisionStatus

/**
 * A card's status in a wallet, with the reason for it ("" when there is none).
 */
data class ProvisionResult(val status: VPProvisionStatus, val reason: String)
