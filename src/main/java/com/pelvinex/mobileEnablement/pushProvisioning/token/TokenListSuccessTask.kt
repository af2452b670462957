/*
 * Delivers a successful token-list response to the listener after TokenHelper.mapTokenList
 * converts it using the owning helper.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.token

import com.pelvinex.mobileEnablement.tlcmFeature.VTLTokenDetailsListener
import com.pelvinex.mobileEnablement.tlcmService.remote.data.ListTokenResponse
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult

internal class TokenListSuccessTask(
    private val listener: VTLTokenDetailsListener,
    private val owner: TokenHelper,
    private val result: NetworkResult<ListTokenResponse>
) {
    /**
     * The cast checks only the Success class, since the ListTokenResponse type argument is erased
     * at runtime; a non-Success result throws here.
     */
    @Suppress("unchecked_cast")
    fun runSuspend() {
        val success = result as NetworkResult.Success<ListTokenResponse>
        listener.listTokenDetailsSuccess(owner, TokenHelper.mapTokenList(owner, success.result))
    }
}
