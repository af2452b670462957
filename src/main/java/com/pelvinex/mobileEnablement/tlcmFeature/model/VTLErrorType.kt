package com.pelvinex.mobileEnablement.tlcmFeature.model

/**
 * What kind of failure a VTLError reports.
 */
enum class VTLErrorType {
    ApiError
}
