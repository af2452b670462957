package com.pelvinex.mobileEnablement.inAppCore

/**
 * Told when the in-app core is ready.
 */
interface VisaInAppCoreListener {
    fun onSuccess()
}
