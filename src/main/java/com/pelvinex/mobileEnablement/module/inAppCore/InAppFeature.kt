package com.pelvinex.mobileEnablement.module.inAppCore

/**
 * Switch for the in-app session; on unless the app turns it off.
 */
object InAppFeature {
    var enabled = true

    fun isEnabled() = enabled
}
