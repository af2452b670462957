package com.pelvinex.mobileFoundation.dataProvider

/**
 * Provides value object for a given endpoint
 * @param url the url of the endpoint
 */
data class Endpoint(val url: String)
