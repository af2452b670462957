/*
 * Wraps the TMXProfiling instance returned by getInstance. configure turns a ProfilingRequest into
 * a TMXConfig and passes it to init. profile starts a run with the given session ID and bridges
 * the SDK's callback into a coroutine through a CompletableDeferred.
 */
package com.pelvinex.mobileEnablement.displayCard.profiling

import com.dalsalio.TrustDefender.RL.TMXConfig
import com.dalsalio.TrustDefender.RL.TMXProfiling
import com.dalsalio.TrustDefender.RL.TMXProfilingConnections.TMXProfilingConnections
import com.dalsalio.TrustDefender.RL.TMXProfilingHandle
import com.dalsalio.TrustDefender.RL.TMXProfilingOptions

import com.pelvinex.mobileEnablement.displayCard.profilingApi.ProfilingRequest

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableDeferred

class ProfilingClient {
    private val profiling: TMXProfiling = TMXProfiling.getInstance()

    /**
     * Configures the DalsaLio profiling client.
     */
    fun configure(request: ProfilingRequest) {
        // When present, sampleCount is used as the connection timeout in seconds after toInt();
        // when null, no connection timeout is set and only non-fatal logs are disabled.
        val connections = if (request.sampleCount != null) {
            TMXProfilingConnections()
                .setConnectionTimeout(request.sampleCount.toInt(), TimeUnit.SECONDS)
                .disableNonfatalLogs()
        } else {
            TMXProfilingConnections()
                .disableNonfatalLogs()
        }

        val config = TMXConfig()
            .setOrgId(request.profileName)
            .setContext(request.context)
            .setFPServer(request.tag)
            .setProfilingConnections(connections)
            .disableOption(4L)
            .disableNonfatalLogs()

        profiling.init(config)
    }

    /**
     * Profiles the device using the DalsaLio client.
     *
     * @param sessionId The session ID to use for the profiling.
     * @return The result of the profiling.
     */
    suspend fun profile(sessionId: String): TMXProfilingHandle.Result {
        val deferred = CompletableDeferred<TMXProfilingHandle.Result>()

        val options = TMXProfilingOptions()
            .setCustomAttributes(null)
            .setSessionID(sessionId)

        // await suspends the caller until this callback completes the deferred; a
        // CompletableDeferred accepts only its first completion, so any later result would be
        // ignored.
        profiling.profile(options) { result ->
            completeDeferred(deferred, result)
        }

        return deferred.await()
    }

    private fun completeDeferred(
        deferred: CompletableDeferred<TMXProfilingHandle.Result>,
        result: TMXProfilingHandle.Result
    ) {
        deferred.complete(result)
    }
}
