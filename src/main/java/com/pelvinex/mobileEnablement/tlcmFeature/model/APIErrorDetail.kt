/*
 * Serializable error body holding the HTTP status, tracing ids and optional per-location error
 * messages.
 */
package com.pelvinex.mobileEnablement.tlcmFeature.model

import java.io.Serializable

data class APIErrorDetail (
    val httpStatus: String,
    val message: String,
    val reason: String?,
    val correlationId: String,
    val requestId: String,
    val errorMessages: List<ErrorMessage>?) : Serializable {
}
