package com.pelvinex.mobileEnablement.service

/**
 * What the SDK needs to know of one environment of the card network: the base URL of its server, and what the
 * device-management calls name (crypto client, software statement, tenancy, the device-profiling session); a test
 * may add headers to those calls.
 */
data class EnvironmentConfiguration(
    val baseUrl: String,
    val cryptoClientId: String? = null,
    val softwareId: String = "",
    val softwareVersion: String = "",
    val productCode: String = "",
    val appId: String? = null,
    val dfpSessionId: String? = null,
    val testHeaderInterceptor: (() -> Map<String, String>)? = null
) {
    val isDfpSessionIdNotDefined get() = dfpSessionId.isNullOrEmpty()
}
