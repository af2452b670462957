package com.pelvinex.mobileEnablement.mepAnalytics.session

import com.pelvinex.mobileEnablement.mepAnalytics.MepAnalyticsGateway

/**
 * The settings of the environment analytics runs in.
 */
object SessionDataHolder {
    val sessionConfig get() = MepAnalyticsGateway.runtimeContext.environment
}
