package com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning

/**
 * The card holder's address that goes with a card into the wallet.
 */
data class AddressInfo(
    val addressLine1: String?,
    val addressLine2: String?,
    val stateProvinceCode: String?,
    val city: String?,
    val phoneNumber: String?,
    val postalCode: String?,
    val countryCode: String?
)
