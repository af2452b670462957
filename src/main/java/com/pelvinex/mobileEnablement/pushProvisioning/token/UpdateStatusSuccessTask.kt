/*
 * Notifies the listener that a token status update succeeded, passing only the owning TokenHelper
 * and no response data.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.token

import com.pelvinex.mobileEnablement.tlcmFeature.VTLUpdateTokenStatusListener

internal class UpdateStatusSuccessTask(
    private val listener: VTLUpdateTokenStatusListener,
    private val owner: TokenHelper
) {
    fun runSuspend() {
        listener.updateTokenStatusSuccess(owner)
    }
}
