/*
 * Response model whose only field is a signed nonce string.
 */
package com.pelvinex.mobileEnablement.tlcmFeature.model

data class VTLInitResponse(val signedNonce: String)
