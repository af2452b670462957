package com.pelvinex.mobileEnablement.displayCard.model;

/** What the card network's nonce API takes: the card, the device and the card's FIDO key. */
public record NonceRequest(String cardId, String deviceId, String fidoKey) {
}
