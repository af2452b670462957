/*
 * Adapts an in-app core listener to a VTLInitialisationListener, reporting initialization success
 * along with the owning TokenHelper.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.token

import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCoreListener
import com.pelvinex.mobileEnablement.tlcmFeature.VTLInitialisationListener

class InitListenerAdapter internal constructor(
    private val initListener: VTLInitialisationListener,
    private val owner: TokenHelper
) : VisaInAppCoreListener {
    override fun onSuccess() {
        // Always reports true, with null as the third argument.
        initListener.onSDKInitialized(true, owner, null)
    }
}
