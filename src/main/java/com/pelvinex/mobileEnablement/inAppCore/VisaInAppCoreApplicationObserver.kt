package com.pelvinex.mobileEnablement.inAppCore

import androidx.lifecycle.LifecycleObserver

/**
 * Observes the app's process lifecycle for the In-App SDK (BankingApplication registers it with
 * ProcessLifecycleOwner). The SDK keeps no state that follows the app's foreground, so it reacts to
 * no event.
 */
class VisaInAppCoreApplicationObserver : LifecycleObserver
