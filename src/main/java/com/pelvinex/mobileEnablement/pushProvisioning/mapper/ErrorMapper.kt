package com.pelvinex.mobileEnablement.pushProvisioning.mapper

import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLError

/**
 * Hands a token lifecycle error to the plug-in's caller as an exception that names it.
 */
internal object ErrorMapper {
    fun mapError(error: VTLError) = Exception("${error.type} ${error.code}: ${error.description}")
}
