/*
 * Declares the token lifecycle plug-in, which lists an account's tokens and changes a token's
 * status. Each call answers through its own callback, with either a success or a failure carrying
 * an Exception.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.plugin

import com.pelvinex.mobileEnablement.pushProvisioning.api.ProvisionableService
import com.pelvinex.mobileEnablement.pushProvisioning.model.TokenDetailsList
import com.pelvinex.mobileEnablement.pushProvisioning.model.TokenListRequest
import com.pelvinex.mobileEnablement.pushProvisioning.model.TokenStatusRequest

/**
 * The token lifecycle plug-in for provisioning.
 */
interface ProvisioningHandler : ProvisionableService {
    fun listTokenDetails(tokenListRequest: TokenListRequest, tokenDetailsCallback: TokenDetailsCallback)

    fun updateTokenStatus(tokenStatusRequest: TokenStatusRequest, tokenStatusCallback: TokenStatusCallback)
}

/**
 * Failures arrive as plain Exceptions, such as those ErrorMapper builds from a VTLError.
 */
interface TokenDetailsCallback {
    fun getTokenDetailsSuccess(tokenDetails: TokenDetailsList)

    fun getTokenDetailsFailure(error: Exception)
}

interface TokenStatusCallback {
    /**
     * Takes no argument, because a status change returns no data.
     */
    fun updateTokenStatusSuccess()

    fun updateTokenStatusFailure(error: Exception)
}
