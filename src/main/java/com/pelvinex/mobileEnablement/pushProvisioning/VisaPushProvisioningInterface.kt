package com.pelvinex.mobileEnablement.pushProvisioning

import android.content.Context

/**
 * Push provisioning of a card into a wallet. Every call answers through the
 * [VisaPushProvisioningListener] the interface was created with.
 */
interface VisaPushProvisioningInterface {
    /** Asks the card network for a signed nonce: initializationSuccess or initializationFailure. */
    fun initialize()

    /** The wallets the card in the request can go to, with their status: supportedWalletSuccess or Failure. */
    fun getSupportedWallets(request: VPSupportedWalletRequest)

    /** Pushes the card of the last getSupportedWallets call into the wallet: cardProvisioningSuccess or Failure. */
    fun startCardProvisioning(context: Context, request: VPCardProvisioningRequest)
}
