package com.pelvinex.mobileEnablement.displayCard.model;

/** The card and device whose Play Integrity a PlayIntegrityVerifier checks, with the card's FIDO key. */
public record VerifyRequest(String cardId, String deviceId, String fidoKey) {
}
