/*
 * Records how a run ended, with optional detail text; both fields stay mutable after construction.
 */
package com.pelvinex.mobileEnablement.displayCard.profilingApi

data class ProfilingStatus(var status: ResultStatus,var detail: String? = null)

enum class ResultStatus{
    Success,
    Timeout,
    Failure
}
