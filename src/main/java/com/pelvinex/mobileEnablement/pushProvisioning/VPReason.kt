package com.pelvinex.mobileEnablement.pushProvisioning

/**
 * Why a wallet has the status it has, when the status check gives a reason.
 */
data class VPReason(val description: String) : java.io.Serializable
