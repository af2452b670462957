package com.pelvinex.mobileEnablement.displayCard.profiling

import com.pelvinex.mobileEnablement.displayCard.profilingApi.ProfilingRequest
import com.pelvinex.mobileEnablement.displayCard.profilingApi.ProfilingResult

/**
 * A device profiler: configured with a request, then profiles the device (its minified copy: displayCard/aa/e.java).
 */
interface CardDataProvider {
    fun submitCardUpdate(request: ProfilingRequest)

    suspend fun loadCardData(): ProfilingResult
}
