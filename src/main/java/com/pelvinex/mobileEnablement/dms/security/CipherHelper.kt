package com.pelvinex.mobileEnablement.dms.security

import com.pelvinex.mobileEnablement.displayCard.crypto.Session
import com.pelvinex.mobileEnablement.dms.model.AuthenticatedMessage

/**
 * The device-management cipher that a SecureContentFactory uses: the session it keeps, the device's identity and
 * key on an authenticated message, and the encryption of bodies.
 */
interface CipherHelper {
    fun loadSession(): Session?
    fun saveSession(session: Session?)
    fun applyTo(builder: AuthenticatedMessage.Builder)
    fun encrypt(data: String): String
    fun encryptArm(data: String): String
    fun decrypt(data: String): String
}
