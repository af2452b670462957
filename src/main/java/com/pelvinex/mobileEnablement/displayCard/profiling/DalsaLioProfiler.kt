/*
 * Adapts ProfilingClient to CardDataProvider. submitCardUpdate forwards a request to configure the
 * client. loadCardData makes a random session ID, suspends until a profiling run finishes, and
 * maps the SDK's status onto a ProfilingResult tagged with that ID. The profiler field is a public
 * JvmField var, so callers can swap in another client.
 */
package com.pelvinex.mobileEnablement.displayCard.profiling

import android.util.Base64

import com.dalsalio.TrustDefender.RL.TMXProfilingHandle
import com.dalsalio.TrustDefender.RL.TMXStatusCode

import com.pelvinex.mobileEnablement.displayCard.profilingApi.ProfilingRequest
import com.pelvinex.mobileEnablement.displayCard.profilingApi.ProfilingResult
import com.pelvinex.mobileEnablement.displayCard.profilingApi.ProfilingStatus
import com.pelvinex.mobileEnablement.displayCard.profilingApi.ResultStatus

import java.security.SecureRandom

class DalsaLioProfiler : CardDataProvider {
    @JvmField
    var profiler = ProfilingClient()

    override suspend fun loadCardData(): ProfilingResult {
        val sessionId = generateSessionId()
        val thmResult = profiler.profile(sessionId)
        return thmResult.toProfileResult(sessionId)
    }

    override fun submitCardUpdate(request: ProfilingRequest) {
        profiler.configure(request)
    }

    private fun TMXProfilingHandle.Result.toProfileResult(fallbackSessionId: String): ProfilingResult {
        // The given fallback session ID is used when the SDK returns none
        val resolvedSessionId = sessionID ?: fallbackSessionId

        // TMX_OK maps to Success and both timeout codes map to Timeout; every other status,
        // including null, maps to Failure with the status description as detail, which is null
        // when status is null.
        return when (status) {
            TMXStatusCode.TMX_OK -> ProfilingResult(resolvedSessionId, ProfilingStatus(ResultStatus.Success))
            TMXStatusCode.TMX_NetworkTimeout_Error, TMXStatusCode.TMX_ProfileTimeout_Error -> {
                ProfilingResult(resolvedSessionId, ProfilingStatus(ResultStatus.Timeout, detail = status?.desc))
            }
            else -> ProfilingResult(resolvedSessionId, ProfilingStatus(ResultStatus.Failure, detail = status?.desc))
        }
    }

    fun generateSessionId(): String {
        // 128 random bytes become 172 Base64 characters plus the line breaks that DEFAULT inserts;
        // sanitize then drops '+', '/', '=' and newlines and caps the ID at 100 characters.
        val byteString = ByteArray(128)
        SecureRandom().nextBytes(byteString)

        val base64EncString = Base64.encode(byteString, Base64.DEFAULT)

        val sessionId = String(base64EncString, Charsets.UTF_8)
        return sessionId.sanitize()
    }

    /**
     * Removes every character outside A-Z, a-z and 0-9, then keeps at most the first 100; e.g.
     * "ab+/c\n" becomes "abc", and a 166-character alphanumeric string is cut to 100.
     */
    fun String.sanitize(): String {
        val sanitizedString = replace(Regex(THM_SESSIONID_SANITIZING_CHARACTERS), "")
        val sanitizedLength = if (sanitizedString.length > THM_SESSIONID_MAX_LENGTH) {
            sanitizedString.substring(0, THM_SESSIONID_MAX_LENGTH)
        } else {
            sanitizedString
        }

        return sanitizedLength
    }

    companion object {
        private const val THM_SESSIONID_SANITIZING_CHARACTERS = "[^A-Za-z0-9]"
        private const val THM_SESSIONID_MAX_LENGTH = 100
    }
}
