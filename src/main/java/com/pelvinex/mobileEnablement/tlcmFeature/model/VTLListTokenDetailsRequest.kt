package com.pelvinex.mobileEnablement.tlcmFeature.model

/**
 * Request object for list token details
 */
data class VTLListTokenDetailsRequest(
    val encPayload: String,
    val tokenMetaData: VTLTokenMetaData? = null
)
