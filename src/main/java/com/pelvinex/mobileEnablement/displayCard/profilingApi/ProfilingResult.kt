/*
 * Pairs the value a run produced with the status that says how it ended.
 */
package com.pelvinex.mobileEnablement.displayCard.profilingApi

data class ProfilingResult(val resultValue : String, val profilingStatus: ProfilingStatus)
