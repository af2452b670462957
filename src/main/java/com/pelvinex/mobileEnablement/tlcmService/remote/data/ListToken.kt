/*
 * Describes one token with five required, non-null strings, including its type and status.
 */
package com.pelvinex.mobileEnablement.tlcmService.remote.data

data class ListToken (
    val tokenRequestorId: String,
    val tokenRequestorName: String,
    val tokenReferenceId: String,
    val tokenType: String,
    val tokenStatus: String,
)
