/*
 * A card's wallet status: ready to push, already there, or there as default.
 */
package com.pelvinex.mobileEnablement.pushProvisioning

enum class VPProvisionStatus {
    ReadyToProvision,
    AlreadyProvisioned,
    AlreadyProvisionedAndSetAsDefault
}
