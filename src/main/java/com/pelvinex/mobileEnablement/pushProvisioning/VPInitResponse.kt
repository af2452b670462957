package com.pelvinex.mobileEnablement.pushProvisioning

/**
 * The card network's nonce, a JWS whose header carries its expiry (exp, in seconds).
 */
data class VPInitResponse(val signedNonce: String)
