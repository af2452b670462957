/*
 * The wallets cards can be pushed to: Google Pay push provisioning only.
 */
package com.pelvinex.mobileEnablement.pushProvisioning

enum class VPSupportedWalletCode {
    GooglePayPushProvision
}
