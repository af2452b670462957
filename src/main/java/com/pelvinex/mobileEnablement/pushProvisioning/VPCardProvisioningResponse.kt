package com.pelvinex.mobileEnablement.pushProvisioning

/**
 * The wallet a card went to, and the wallet's id for its new token.
 */
data class VPCardProvisioningResponse(val walletCode: VPSupportedWalletCode, val issuerTokenId: String?)
