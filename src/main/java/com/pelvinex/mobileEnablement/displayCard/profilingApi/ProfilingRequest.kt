/*
 * Bundles the inputs for one profiling run; sampleCount is null unless given.
 */
package com.pelvinex.mobileEnablement.displayCard.profilingApi

import android.content.Context

data class ProfilingRequest @JvmOverloads constructor(val context: Context, val profileName : String, val tag : String, val sampleCount : Int? = null)
