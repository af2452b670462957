package com.pelvinex.mobileEnablement.displayCard.model;

/** What the card network's verify API takes: the Play Integrity token, the nonce it carries and the card's FIDO key. */
public record TokenVerifyRequest(String token, String nonce, String fidoKey) {
}
