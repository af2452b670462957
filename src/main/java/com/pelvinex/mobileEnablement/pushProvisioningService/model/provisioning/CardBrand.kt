/*
 * Card networks, each of which ProvisioningRepository maps to TapAndPay's network and token
 * provider.
 */
package com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning

enum class CardBrand {
    VISA,
    MASTER_CARD
}
