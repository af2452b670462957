package com.pelvinex.mobileFoundation.dataProvider

import com.pelvinex.mobileEnablement.displayCard.offline.OfflineInterceptor

/**
 * How the SDK's HTTP clients are set up; InAppCoreManager builds it when the core is configured. Timeouts default
 * to OkHttp's own; the response cache is used only when all three of its settings are given.
 */
data class HttpConfiguration(
    val isSandbox: Boolean,
    val enableHttpLogging: Boolean,
    val offlineInterceptor: OfflineInterceptor?,
    val isSSL: Boolean,
    val connectTimeoutInSec: Long = 10,
    val readTimeoutInSec: Long = 10,
    val writeTimeoutInSec: Long = 10,
    val cacheDir: String? = null,
    val cachePath: String? = null,
    val cacheMaxSize: Long? = null
)
