package com.pelvinex.mobileEnablement.displayCard.settings

/**
 * The stored card of the display-card feature.
 */
interface CardDataSource {
    fun getCardNumber(): String?
    fun getExpiry(): String?
    fun getCardToken(): String?
    fun getCardholderName(): String?
    fun storeConfig()
    fun resetIfBaseUrlChanged()
}
