package com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning

/**
 * The card whose wallet status is asked: its last four digits and brand.
 */
data class CardInfo(val last4digits: String, val cardBrand: CardBrand)
