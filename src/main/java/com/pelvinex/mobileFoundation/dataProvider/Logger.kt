/*
 * Passes messages to OkHttp's default logging interceptor logger, controlled by one switch shared
 * across the module.
 */
package com.pelvinex.mobileFoundation.dataProvider

import okhttp3.logging.HttpLoggingInterceptor

internal object Logger {
    private val logger = HttpLoggingInterceptor.Logger.DEFAULT
    /**
     * Starts false, so log drops every message until something sets it.
     */
    internal var loggingEnabled = false

    private fun logWithDefaultLogger(message: String) {
        logger.log(message)
    }

    fun log(message: String) {
        if (loggingEnabled) {
            logWithDefaultLogger(message)
        }
    }
}
