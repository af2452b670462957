package com.pelvinex.mobileEnablement.mepAnalytics.environment

import com.pelvinex.mobileEnablement.displayCard.environment.EnvironmentConfigurations

/**
 * The card network's settings for the environment analytics was configured with.
 */
object EnvironmentResolver {
    fun resolve(environment: String) = EnvironmentConfigurations.forEnvironment(environment)
}
