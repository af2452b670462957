/*
 * Holds the parsed body of a device enrollment reply, with Gson mapping each snake_case JSON key
 * to a Kotlin property through its SerializedName annotation.
 */
package com.pelvinex.mobileEnablement.dms.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only subjectType, the two auth lists and clientId are nullable with a null default; every other
 * field is declared non-null. Implementing Serializable lets an instance be written with Java
 * object serialization as a whole.
 */
data class DeviceEnrollResponse (

    @SerializedName("tenancy_id"              ) val tenancyId             : String,
    @SerializedName("product_code"            ) val productCode           : String,
    @SerializedName("app_id"                  ) val appId                 : String,
    @SerializedName("subject_id"              ) val subjectId             : String,
    @SerializedName("subject_alias"           ) val subjectAlias          : String,
    @SerializedName("subject_type"            ) val subjectType           : String?    = null,
    @SerializedName("subject_entity"          ) val subjectEntity         : String,
    @SerializedName("subject_auth_names"      ) val subjectAuthNames      : List<SubjectAuthName>?    = null,
    @SerializedName("subject_auth_tokens"     ) val subjectAuthTokens     : List<SubjectAuthToken>?  = null,
    @SerializedName("subject_preferred_name"  ) val subjectPreferredName  : String,
    @SerializedName("subject_keys"            ) val subjectKeys           : List<SubjectKey>,
    @SerializedName("client_id"               ) val clientId              : String?    = null
): Serializable
