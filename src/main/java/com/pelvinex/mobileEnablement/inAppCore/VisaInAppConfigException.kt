package com.pelvinex.mobileEnablement.inAppCore

/**
 * Exception on wrong configuration of In-App SDK
 */
class VisaInAppConfigException(override val message: String? = ""): UnsupportedOperationException(message)
