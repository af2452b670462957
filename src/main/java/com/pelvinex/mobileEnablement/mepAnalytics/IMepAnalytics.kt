package com.pelvinex.mobileEnablement.mepAnalytics

/**
 * An analytics instance that MepAnalyticsGateway.createInstance hands out.
 */
interface IMepAnalytics
