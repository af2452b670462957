/*
 * Holds one token's requestor id and name, reference id, type and status, all as strings.
 */
package com.pelvinex.mobileEnablement.tlcmFeature.model

data class VTLTokenDetails (
    val tokenRequestorId: String,
    val tokenRequestorName: String,
    val tokenReferenceId :String,
    val tokenType: String,
    val tokenStatus: String
)
