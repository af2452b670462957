package com.pelvinex.mobileEnablement.displayCard.analytics

import com.pelvinex.mobileEnablement.mepAnalytics.IMepAnalytics

/**
 * The analytics instance of one component of the app.
 */
class AnalyticsComponent(val componentId: String?) : IMepAnalytics
