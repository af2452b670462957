package com.pelvinex.mobileEnablement.pushProvisioning.flow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.tapandpay.TapAndPay
import com.pelvinex.mobileEnablement.pushProvisioning.provisioning.CardProvisioner
import com.pelvinex.mobileEnablement.pushProvisioning.storage.SecureStorage
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.AddressInfo
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.CardInfo

/**
 * The SDK's screen for a push into Google Pay: startCardProvisioning has only a context, and TapAndPay answers a
 * push in an activity. It pushes the pending card through ActivityProvisioner and hands TapAndPay's answer, the new
 * token's id or null, to the card's callback.
 */
class ProvisioningActivity : Activity() {
    class Provisioning(
        val card: CardInfo,
        val opaquePaymentCard: ByteArray,
        val address: AddressInfo,
        val displayName: String,
        val settings: SecureStorage,
        val done: (issuerTokenId: String?) -> Unit
    )

    private var provisioning: Provisioning? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provisioning = pending ?: return finish()
        this.provisioning = provisioning
        if (savedInstanceState != null) return
        val provisioner = CardProvisioner(this, provisioning.card, provisioning.settings)
        ActivityProvisioner(this, provisioner)
            .submitPayload(provisioning.opaquePaymentCard, provisioning.address, provisioning.displayName, provisioning.card.cardBrand)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SUBMIT_REQUEST_CODE) {
            provisioning?.done?.invoke(if (resultCode == RESULT_OK) data?.getStringExtra(TapAndPay.EXTRA_ISSUER_TOKEN_ID) else null)
            finish()
        }
    }

    override fun onDestroy() {
        if (isFinishing && pending === provisioning) pending = null
        super.onDestroy()
    }

    companion object {
        /** The request code of ActivityProvisioner.submitPayload. */
        private const val SUBMIT_REQUEST_CODE = 1_000

        /** The card startCardProvisioning hands to the next ProvisioningActivity. */
        @Volatile
        var pending: Provisioning? = null
    }
}
