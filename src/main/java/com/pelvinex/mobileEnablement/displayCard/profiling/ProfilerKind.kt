package com.pelvinex.mobileEnablement.displayCard.profiling

/**
 * THM is the only kind, and ProfilerFactory maps it to DalsaLioProfiler.
 */
enum class ProfilerKind {
    THM
}
