package com.pelvinex.mobileEnablement.displayCard.config

/**
 * The card that the display-card feature shows, as the app configured it.
 */
object ConfigProvider {
    lateinit var config: CardConfig
}

data class CardConfig(val card: Card, val expiry: String?, val cardholderName: String?) {
    data class Card(val token: String?, val number: String?)
}
