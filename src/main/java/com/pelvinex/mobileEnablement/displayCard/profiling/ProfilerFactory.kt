/*
 * Builds a CardDataProvider for a ProfilerKind, defaulting to THM, which yields a new
 * DalsaLioProfiler on every call.
 */
package com.pelvinex.mobileEnablement.displayCard.profiling

class ProfilerFactory {
    companion object {
        @JvmOverloads
        fun create(kind: ProfilerKind = ProfilerKind.THM): CardDataProvider {
            return when (kind) {
                ProfilerKind.THM -> DalsaLioProfiler()
            }
        }
    }
}
