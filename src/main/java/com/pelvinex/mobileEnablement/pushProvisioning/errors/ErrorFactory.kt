package com.pelvinex.mobileEnablement.pushProvisioning.errors

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.pelvinex.mobileEnablement.tlcmFeature.model.APIErrorDetail
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLError
import com.pelvinex.mobileEnablement.tlcmFeature.model.VTLErrorType
import com.pelvinex.mobileFoundation.dataProvider.NetworkError

/**
 * Builds the token lifecycle's errors: a bare one of a type, or one from a failed call (the server's
 * APIErrorDetail when it sent one).
 */
internal object ErrorFactory {
    fun createError(type: VTLErrorType) = VTLError(type.name, "", type, "")

    fun fromNetworkError(type: VTLErrorType, networkError: NetworkError): VTLError = when (networkError) {
        is NetworkError.Server -> {
            val detail = try {
                Gson().fromJson(networkError.message, APIErrorDetail::class.java)
            } catch (e: JsonSyntaxException) {
                null
            }
            VTLError(
                detail?.reason ?: networkError.httpStatusCode.toString(), detail?.message ?: networkError.message.orEmpty(),
                type, detail?.correlationId.orEmpty()
            )
        }
        else -> VTLError(networkError.javaClass.simpleName, "", type, "")
    }
}
