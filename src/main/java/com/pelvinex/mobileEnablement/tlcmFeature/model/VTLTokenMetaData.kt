/*
 * Two optional fields, both null by default, so either may be left out.
 */
package com.pelvinex.mobileEnablement.tlcmFeature.model

data class VTLTokenMetaData (
    val clientWalletAccountId: String? = null,
    val tokenLast4: String? = null
)
