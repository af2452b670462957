/*
 * Derives a URL-safe fingerprint of text by hashing its UTF-8 bytes with SHA-256, then encoding
 * them as base64url.
 */
package com.pelvinex.mobileEnablement.displayCard.util

import com.pelvinex.mobileEnablement.service.utils.encodeToBase64Url
import java.security.MessageDigest

object Encoder {
    /** The SHA-256 of the text, base64url. */
    fun hash(text: String) = encodeToBase64Url(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)))
}
