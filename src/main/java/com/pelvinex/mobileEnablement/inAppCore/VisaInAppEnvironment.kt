package com.pelvinex.mobileEnablement.inAppCore

/**
 * The card network's environment the SDK works against; EnvironmentConfigurations names its server.
 */
enum class VisaInAppEnvironment {
    Production,
    Sandbox
}
