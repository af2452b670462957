/*
 * Starts a session on the server and reports the outcome. start posts the session's id and expiry
 * as JSON to the environment's base URL plus /inapp/v1/sessions, then calls onState with Available
 * for a success status and Unavailable otherwise.
 */
package com.pelvinex.mobileEnablement.displayCard.network

import com.pelvinex.mobileEnablement.displayCard.session.CardSession
import com.pelvinex.mobileEnablement.module.inAppCore.InAppCoreState
import com.pelvinex.mobileEnablement.service.EnvironmentConfiguration
import com.pelvinex.mobileFoundation.dataProvider.HttpConfiguration
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

object SessionClientFactory {
    fun create(environment: EnvironmentConfiguration, http: HttpConfiguration, onState: (InAppCoreState) -> Unit) =
        SessionClient(environment, onState)
}

/**
 * Starts an in-app session on the card network's server and reports the core's state.
 */
class SessionClient(private val environment: EnvironmentConfiguration, private val onState: (InAppCoreState) -> Unit) {
    fun start(session: CardSession) {
        val body = JSONObject().put("sessionId", session.id).put("expiresAt", session.expiresAt).toString()
        val request = Request.Builder().url(environment.baseUrl + "/inapp/v1/sessions")
            .post(RequestBody.create(MediaType.parse("application/json"), body)).build()
        val started = try {
            // execute blocks the calling thread until the answer arrives, and use closes the
            // response once its status is read.
            OkHttpClient().newCall(request).execute().use { it.isSuccessful }
        } catch (e: java.io.IOException) {
            // Only an IOException counts as Unavailable; any other exception leaves start without
            // calling onState.
            false
        }
        onState(if (started) InAppCoreState.Available else InAppCoreState.Unavailable)
    }
}
