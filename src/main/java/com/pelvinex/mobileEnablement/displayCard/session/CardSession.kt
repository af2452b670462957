package com.pelvinex.mobileEnablement.displayCard.session

/**
 * An in-app session: its id and the time (ms since the epoch) it ends.
 */
data class CardSession(val id: String, val expiresAt: Long) {
    fun isExpired() = System.currentTimeMillis() >= expiresAt
}
