package com.pelvinex.mobileEnablement.module.inAppCore

/**
 * State of the in-app core: Idle until a session is started, MissingAppId without an app id,
 * Available or Unavailable once the session client answered.
 */
enum class InAppCoreState {
    Idle,
    MissingAppId,
    Available,
    Unavailable
}
