/*
 * Status update request where all five fields are required, with operationType and operationReason
 * held as Ints.
 */
package com.pelvinex.mobileEnablement.tlcmFeature.model

data class VTLUpdateTokenStatusRequest (
    val tokenRequestorId: String,
    val tokenReferenceId: String,
    val operationType: Int,
    val operationReason: Int,
    val encPayload: String,
)
