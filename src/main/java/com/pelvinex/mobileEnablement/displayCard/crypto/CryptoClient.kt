package com.pelvinex.mobileEnablement.displayCard.crypto

import com.pelvinex.mobileEnablement.dms.security.DmsSecurityException
import com.pelvinex.mobileFoundation.dataProvider.Content
import java.lang.reflect.Type

/**
 * The device-management crypto of one client (SecureContentFactory): its session, the authorization header of a
 * request, and bodies encrypted for the server or decrypted from it.
 */
interface CryptoClient {
    fun currentSession(): Session?
    fun setSession(session: Session?)
    fun sessionId(): String?
    fun sessionExpiry(): Long
    fun buildAuthorizationHeader(httpMethod: String, url: String, query: String, requestBody: String?, accessToken: String?): String
    fun serialize(data: Any): String
    fun wrapRequest(appData: Any): Content
    fun wrapArmData(appData: Any): Content
    fun wrapEncData(appData: Any): Content
    fun <T> deserialize(base64Data: String, type: Type): T
}

/** A device-management session: its id and when it ends. */
interface Session {
    fun id(): String
    fun expiry(): Long
}

/** The device's keys that a SecureContentFactory works with. */
interface SecurityProvider

/**
 * The crypto client of a device-management client id. No client is made in this build: the device's keys and
 * cipher (SecurityProvider, CipherHelper) are not among the SDK's files (README, "Card network").
 */
object CryptoClientProvider {
    fun getCryptoClient(clientId: String? = null): CryptoClient =
        throw DmsSecurityException("no device-management crypto client for ${clientId ?: "the default client"}")
}
