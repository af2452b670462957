/*
 * Integer reason codes grouped by tens: suspend uses 1 to 3, resume uses 11 to 12, and delete uses
 * 21 to 23.
 */
package com.pelvinex.mobileEnablement.tlcmFeature.model

/**
 * The class has no members of its own, so it serves only as a namespace for these constants.
 */
abstract class VTLOperationReason {
    companion object {
        const val SUSPEND_MISPLACED = 1
        const val SUSPEND_LOST_OR_STOLEN = 2
        const val SUSPEND_OTHER = 3
        const val RESUME_FOUND = 11
        const val RESUME_OTHER = 12
        const val DELETE_FRAUD = 21
        const val DELETE_ACCOUNT_CLOSED = 22
        const val DELETE_LOST_OR_STOLEN = 23
    }
}
