package com.pelvinex.mobileEnablement.pushProvisioning

/**
 * Why a call failed: the server's error code and text, or the SDK's own.
 */
data class VPError(
    val code: String,
    val description: String = "",
    val correlationId: String = ""
)
