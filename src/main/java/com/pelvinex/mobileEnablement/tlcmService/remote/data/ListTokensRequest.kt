/*
 * Carries a required encPayload; tokenMetaData is optional and stays null unless given.
 */
package com.pelvinex.mobileEnablement.tlcmService.remote.data

data class ListTokensRequest(
    val encPayload: String,
    val tokenMetaData: TokenMetaData? = null
)
