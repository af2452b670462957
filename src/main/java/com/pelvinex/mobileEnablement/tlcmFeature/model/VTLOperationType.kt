/*
 * Integer codes for the three token operations: suspend is 1, resume is 2 and delete is 3.
 */
package com.pelvinex.mobileEnablement.tlcmFeature.model

abstract class VTLOperationType {
    companion object {
        const val SUSPEND = 1
        const val RESUME = 2
        const val DELETE = 3
    }
}
