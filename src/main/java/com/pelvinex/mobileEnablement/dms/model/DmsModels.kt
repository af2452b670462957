package com.pelvinex.mobileEnablement.dms.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A body encrypted for (or by) the device-management server. */
class BaseEncDataModel(val encryptedData: String)

class BaseEncARMDataModel(val encryptedData: String)

class BaseRequestModel(val encryptedData: String)

/** The software statement a device enrols with. */
class SoftwareStatementClaimset(
    @SerializedName("software_id") val softwareId: String,
    @SerializedName("software_version") val softwareVersion: String,
    @SerializedName("tenancy_context") val tenancyContext: TenancyContext,
    val ueba: List<Ueba>?
)

/** A device-profiling session that vouches for the device. */
class Ueba(val source: UebaSource, @SerializedName("session_id") val sessionId: String?)

enum class UebaSource {
    THREAT_METRIX
}

/** The confirmation claim of an authenticated message: the app instance and the token it holds. */
class ConfirmationClaim private constructor(
    val id: String,
    @SerializedName("token_type_hint") val tokenTypeHint: String,
    val token: String?
) {
    class Builder(private val id: String, private val tokenTypeHint: String, private val token: String?) {
        fun build() = ConfirmationClaim(id, tokenTypeHint, token)
    }

    /** Access or refresh token. */
    enum class TokenTypeHint { A, R }
}

/** Named values of an authenticated message (its query string or its authorization). */
class Params private constructor(val type: Type, @SerializedName("include") val includeType: IncludeType, val values: Map<String, String>) {
    class Builder(private val type: Type, private val includeType: IncludeType) {
        private val values = LinkedHashMap<String, String>()

        fun putKeyAndValue(key: String, value: String) = apply { values[key] = value }

        fun build() = Params(type, includeType, values)
    }

    enum class Type { AUTH, QUERY_STRING }

    enum class IncludeType { NAME_VALUE }
}

/** Parts of the device-management server's answers that the SDK keeps as they came. */
class Jwk : Serializable

class DmsAuthData : Serializable

class SubjectAuthToken : Serializable

class SubjectKey : Serializable
