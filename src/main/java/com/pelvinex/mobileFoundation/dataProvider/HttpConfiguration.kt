package com.pelvinex.mobileFoundation.dataProvider

/**
 * How the SDK's HTTP clients are set up; InAppCoreManager builds it when the core is configured.
 */
data class HttpConfiguration(
    val isSandbox: Boolean,
    val enableHttpLogging: Boolean,
    val offlineInterceptor: Any?,
    val isSSL: Boolean
)
