package com.pelvinex.mobileEnablement.service

/**
 * What the SDK needs to know of one environment of the card network: the base URL of its server.
 */
data class EnvironmentConfiguration(val baseUrl: String)
