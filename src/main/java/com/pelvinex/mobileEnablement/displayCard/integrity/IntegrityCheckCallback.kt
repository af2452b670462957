package com.pelvinex.mobileEnablement.displayCard.integrity

import com.pelvinex.mobileEnablement.displayCard.model.VerifyRequest
import com.pelvinex.mobileFoundation.dataProvider.NetworkError

/**
 * Told how a card's Play Integrity check ended (its minified copy: displayCard/ae/c.java).
 */
interface IntegrityCheckCallback {
    fun playIntegrityCheckSuccess()

    fun playIntegrityCheckFailure(error: NetworkError? = null)
}

/**
 * Starts a card's Play Integrity check (its minified copy: displayCard/ae/e.java).
 */
interface CardEventListener {
    fun onCardUpdate(verifyRequest: VerifyRequest)
}
