package com.pelvinex.mobileEnablement.pushProvisioning.model

/**
 * A plug-in request for the tokens of an account, optionally narrowed to one token.
 */
data class TokenListRequest(val accountId: String, val tokenMetaData: TokenMetaData? = null) {
    data class TokenMetaData(val tokenRequestorId: String?, val tokenReferenceId: String?)
}

/**
 * A plug-in request to suspend, resume or delete a token (operation and reason as in VTLOperationType and
 * VTLOperationReason).
 */
data class TokenStatusRequest(
    val tokenReferenceId: String,
    val tokenRequestorId: String,
    val operation: Int,
    val reasonCode: Int,
    val reasonDescription: String
)

data class TokenDetailsItem(
    val tokenRequestorId: String,
    val tokenRequestorName: String,
    val tokenReferenceId: String,
    val tokenType: String,
    val tokenStatus: String
)

class TokenDetailsList : ArrayList<TokenDetailsItem>()
