/*
 * Builds the card event listener that performs Play Integrity checks and exposes it only as a
 * CardEventListener.
 */
package com.pelvinex.mobileEnablement.displayCard.verifier

import android.content.Context
import com.pelvinex.mobileEnablement.displayCard.integrity.CardEventListener
import com.pelvinex.mobileEnablement.displayCard.integrity.IntegrityCheckCallback
import com.pelvinex.mobileEnablement.displayCard.playintegrity.PlayIntegrityVerifier
import com.pelvinex.mobileEnablement.service.EnvironmentConfiguration
import com.pelvinex.mobileFoundation.dataProvider.HttpConfiguration
import kotlinx.coroutines.CoroutineDispatcher

object PlayIntegrityVerifierFactory {

    /**
     * Each call returns a new verifier with its own nonce and token clients. Arguments are passed
     * through unchanged, and results reach the given callback.
     */
    fun create(
        context: Context,
        environmentConfiguration: EnvironmentConfiguration,
        httpConfiguration: HttpConfiguration,
        callback: IntegrityCheckCallback,
        dispatcher: CoroutineDispatcher,
    ): CardEventListener = PlayIntegrityVerifier(
            context, environmentConfiguration, httpConfiguration, callback, dispatcher
        )
}
