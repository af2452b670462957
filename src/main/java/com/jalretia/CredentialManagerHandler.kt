package com.jalretia

import android.app.Activity
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential

/**
 * Creates and gets passkeys through the device's Credential Manager for the WebAuthn requests
 * that the page posts (PasskeyWebListener). Requests and answers are WebAuthn JSON.
 */
class CredentialManagerHandler(private val activity: Activity) {
    private val credentialManager = CredentialManager.create(activity)

    /** Registration: answers the PublicKeyCredential JSON of the new passkey. */
    suspend fun createPasskey(requestJson: String): String {
        val response = credentialManager.createCredential(activity, CreatePublicKeyCredentialRequest(requestJson))
        return (response as CreatePublicKeyCredentialResponse).registrationResponseJson
    }

    /** Sign-in: answers the PublicKeyCredential JSON of the chosen passkey's assertion. */
    suspend fun getPasskey(requestJson: String): String {
        val response = credentialManager.getCredential(activity, GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson))))
        return (response.credential as PublicKeyCredential).authenticationResponseJson
    }
}
