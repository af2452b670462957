/*
 * Runs a device integrity check whenever a card update arrives: it fetches a nonce from a backend,
 * asks Google Play Integrity for a token bound to that nonce, then sends the token back for
 * verification. Every outcome is reported only through the shared IntegrityCheckCallback, never as
 * a return value. The nonce and fido key pass from onCardUpdate into requestIntegrityToken and
 * then into verifyToken. Network calls run on Dispatchers.IO, while the coroutines start on the
 * injected dispatcher.
 */
package com.pelvinex.mobileEnablement.displayCard.playintegrity

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import com.pelvinex.mobileEnablement.displayCard.model.NonceRequest
import com.pelvinex.mobileEnablement.displayCard.model.TokenVerifyRequest
import com.pelvinex.mobileEnablement.displayCard.model.VerifyRequest
import com.pelvinex.mobileEnablement.displayCard.api.NonceApi
import com.pelvinex.mobileEnablement.displayCard.api.TokenVerifier
import com.pelvinex.mobileEnablement.displayCard.integrity.CardEventListener
import com.pelvinex.mobileEnablement.displayCard.integrity.IntegrityCheckCallback
import com.pelvinex.mobileEnablement.service.EnvironmentConfiguration
import com.pelvinex.mobileFoundation.dataProvider.HttpConfiguration
import com.pelvinex.mobileFoundation.dataProvider.Logger
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult
import com.pelvinex.mobileFoundation.dataProvider.getStatusCode
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayIntegrityVerifier(
    private val context: Context,
    private val environmentConfiguration: EnvironmentConfiguration,
    private val httpConfiguration: HttpConfiguration,
    val callback: IntegrityCheckCallback,
    private val dispatcher: CoroutineDispatcher
) : CardEventListener {
    /**
     * Used only to prefix log lines in requestIntegrityToken.
     */
    private val tag = this::class.java.name
    /**
     * Built once per verifier from the same configuration as tokenVerifier and reused for every
     * card update.
     */
    private var nonceApi =
        NonceApi(
            environmentConfiguration,
            httpConfiguration
        )
    private var tokenVerifier =
        TokenVerifier(
            environmentConfiguration,
            httpConfiguration
        )

    override fun onCardUpdate(verifyRequest: VerifyRequest) {
        // The scope is not stored, so each update runs independently and overlapping updates each
        // reach the callback on their own.
        CoroutineScope(dispatcher).launch {
            // The fido key is carried forward and later sent again in the token verify request.
            val nonceVerifyRequest = NonceRequest(verifyRequest.cardId(), verifyRequest.deviceId(), verifyRequest.fidoKey())
            when (val response = withContext(Dispatchers.IO) { nonceApi.requestNonce(nonceVerifyRequest) }) {
                is NetworkResult.Success -> {
                    val nonce = response.result.nonce()
                    Logger.log("GET NONCE API SUCCESS NONCE: $nonce")
                    // Hands off to the Play Integrity stage; this coroutine ends here, and the
                    // result arrives later through the Task listeners.
                    requestIntegrityToken(nonce = nonce, nonceVerifyRequest.fidoKey())
                }

                is NetworkResult.Failure -> {
                    Logger.log("GET NONCE API FAILED WITH ${response.error.getStatusCode()}")
                    // A missing nonce endpoint (404) is treated as a passed check
                    if (response.error.getStatusCode() == 404) {
                        callback.playIntegrityCheckSuccess()
                    } else {
                        // Any other status, for example 500, passes the error object on to the
                        // caller.
                        callback.playIntegrityCheckFailure(response.error)
                    }
                }

                else -> {
                    // Any other result type is only logged, so the callback is not called for this
                    // update.
                    Logger.log("Kotlin 1.7.0 exhaustive when not handled originally")
                }
            }
        }
    }

    /**
     * Public for tests, which can call it directly with a known nonce and skip the nonce request.
     */
    @VisibleForTesting
    fun requestIntegrityToken(nonce: String, fidoKey: String) {
        Logger.log("$tag NONCE $nonce")
        // Create an instance of a manager.
        val integrityManager =
            IntegrityManagerFactory.create(context)

        // Request the token.
        val integrityTokenResponse = integrityManager.requestIntegrityToken(
            IntegrityTokenRequest.builder()
                .setCloudProjectNumber(0L)
                .setNonce(nonce)
                .build()
        )
        // Play services completes the Task later; success continues to server verification and
        // failure ends the check.
        integrityTokenResponse.addOnSuccessListener { response: IntegrityTokenResponse ->
            Logger.log(" $tag PlayIntegrity Response is Successful, TOKEN :  $response.token()")
            // The listener is not a suspend context, so a new coroutine is launched to call
            // verifyToken.
            CoroutineScope(dispatcher).launch {
                verifyToken(response.token(), nonce, fidoKey)
            }
        }
        integrityTokenResponse.addOnFailureListener { e ->
            Logger.log("$tag PlayIntegrity Response Failed:  ${e.message} ")
            // Unlike the nonce and verify failures, no error object is passed here.
            callback.playIntegrityCheckFailure()
        }
    }

    /**
     * Runs the verify call on IO and returns only after the callback has been invoked or the
     * result has been logged.
     */
    @VisibleForTesting
    suspend fun verifyToken(token: String, nonce: String, fidoKey: String) {
        // Sends the token together with the same nonce used for the Play request and the fido key.
        val tokenVerifyRequest =
            TokenVerifyRequest(
                token,
                nonce,
                fidoKey
            )
        when (val response = withContext(Dispatchers.IO) { tokenVerifier.verify(tokenVerifyRequest) }) {
            is NetworkResult.Success -> {
                Logger.log("VERIFY TOKEN SUCCESS")
                callback.playIntegrityCheckSuccess()
            }
            is NetworkResult.Failure -> {
                Logger.log("VERIFY TOKEN FAILURE")
                // Unlike the nonce stage, no status code is special-cased here, so a 404 from
                // verification counts as a failure.
                callback.playIntegrityCheckFailure(response.error)
            }
            else -> {
                Logger.log("Kotlin 1.7.0 exhaustive when not handled originally")
            }
        }
    }
}
