/*
 * Same five required fields as VTLUpdateTokenStatusRequest, except that operationType and
 * operationReason are strings here.
 */
package com.pelvinex.mobileEnablement.tlcmService.remote.data

data class ApplyTokenLifeCycleRequest (
    val tokenRequestorId: String,
    val tokenReferenceId: String,
    val operationType: String,
    val operationReason: String,
    val encPayload: String,
)
