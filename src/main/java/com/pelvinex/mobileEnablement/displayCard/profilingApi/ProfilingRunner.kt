/*
 * Profiles one request by creating a new provider from ProfilerFactory on each call, submitting
 * the request to it, then returning what loadCardData yields.
 */
package com.pelvinex.mobileEnablement.displayCard.profilingApi

import com.pelvinex.mobileEnablement.displayCard.profiling.ProfilerFactory

class ProfilingRunner {
    suspend fun profile(request: ProfilingRequest): ProfilingResult {
        val profilingProvider = ProfilerFactory.create()
        profilingProvider.submitCardUpdate(request)

        return profilingProvider.loadCardData()
    }
}
