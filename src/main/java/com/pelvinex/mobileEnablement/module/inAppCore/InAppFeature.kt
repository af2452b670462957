package com.pelvinex.mobileEnablement.module.inAppCore

/**
 * Whether the in-app session is offered: always, in this build.
 */
object InAppFeature {
    fun isEnabled() = true
}
