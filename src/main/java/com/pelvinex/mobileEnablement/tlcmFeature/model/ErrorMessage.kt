/*
 * Serializable error message tied to a location; the message text may be null.
 */
package com.pelvinex.mobileEnablement.tlcmFeature.model

import java.io.Serializable

data class ErrorMessage(
    val message: String?,
    val location: String) : Serializable {
}
