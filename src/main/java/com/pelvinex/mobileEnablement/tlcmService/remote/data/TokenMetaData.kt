/*
 * Same optional fields as VTLTokenMetaData, each defaulting to null.
 */
package com.pelvinex.mobileEnablement.tlcmService.remote.data

data class TokenMetaData (
    val clientWalletAccountId: String? = null,
    val tokenLast4: String? = null
)
