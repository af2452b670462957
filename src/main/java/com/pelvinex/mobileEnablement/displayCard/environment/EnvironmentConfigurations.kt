package com.pelvinex.mobileEnablement.displayCard.environment

import com.pelvinex.mobileEnablement.inAppCore.VisaInAppEnvironment
import com.pelvinex.mobileEnablement.service.EnvironmentConfiguration

/**
 * The card network's server for each environment; any name other than Sandbox is production.
 */
object EnvironmentConfigurations {
    private const val PRODUCTION_URL = "https://api.pelvinex.example"
    private const val SANDBOX_URL = "https://sandbox.api.pelvinex.example"

    fun forEnvironment(environment: String) = EnvironmentConfiguration(
        if (environment.equals(VisaInAppEnvironment.Sandbox.name, ignoreCase = true)) SANDBOX_URL else PRODUCTION_URL
    )
}
