package com.pelvinex.mobileEnablement.displayCard.runtime

import android.content.Context
import com.pelvinex.mobileEnablement.displayCard.model.AnalyticsConfig
import com.pelvinex.mobileEnablement.service.EnvironmentConfiguration
import com.pelvinex.mobileFoundation.dataProvider.HttpConfiguration

/**
 * What analytics runs with once MepAnalyticsGateway.init ran.
 */
class RuntimeContext(
    val context: Context,
    val environment: EnvironmentConfiguration,
    val httpConfiguration: HttpConfiguration,
    val config: AnalyticsConfig
)
