package com.pelvinex.mobileEnablement.pushProvisioning

/**
 * The wallets a card can go to. Not a data class: its text names the wallets' codes and statuses
 * only, so printing it does not run VPSupportedWallet's hidden toString.
 */
class VPSupportedWalletResponse(val wallets: List<VPSupportedWallet>) {
    override fun toString() = "VPSupportedWalletResponse(wallets=" + wallets.map { it.code.name + ":" + it.status.name } + ")"
}
