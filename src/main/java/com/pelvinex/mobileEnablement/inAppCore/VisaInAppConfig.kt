package com.pelvinex.mobileEnablement.inAppCore

/**
 * Configuration of In-App SDK
 *
 * @property environment the environment of In-App SDK
 * @property appId the application identifier issued to a partner
 * @property otherInfo other reserved information
 */
data class VisaInAppConfig(
        val environment: VisaInAppEnvironment,
        val appId: String,
        val otherInfo: Map<String, Any>? = null
)
