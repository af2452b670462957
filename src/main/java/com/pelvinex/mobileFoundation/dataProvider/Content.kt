package com.pelvinex.mobileFoundation.dataProvider

/**
 * A request or response body with its media type.
 */
data class Content(val body: String, val type: String = "application/json")
