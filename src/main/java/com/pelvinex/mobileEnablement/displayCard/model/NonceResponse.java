package com.pelvinex.mobileEnablement.displayCard.model;

/** The nonce API's answer: the nonce that the Play Integrity token must carry. */
public record NonceResponse(String nonce) {
}
