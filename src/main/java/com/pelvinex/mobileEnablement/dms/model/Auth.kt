/*
 * Holds an authentication scheme and its parameters, copied from a Builder, and renders itself as
 * JSON through JsonUtil.
 */
package com.pelvinex.mobileEnablement.dms.model

import com.google.gson.annotations.SerializedName
import com.pelvinex.mobileEnablement.service.JsonUtil

class Auth(
    builder: Builder
) {
    private val scheme: String? = builder.scheme

    /**
     * Serialized as "params"; scheme keeps its field name.
     */
    @SerializedName("params")
    private val authParams: Params? = builder.authParams

    override fun toString(): String {
        return JsonUtil.convertObjectToJson(this)
    }

    class Builder {
        var scheme: String? = null
        var authParams: Params? = null

        /**
         * Returns the same builder, so calls can be chained before build().
         */
        fun setParams(param: Params): Builder = apply {
            authParams = param
        }

        fun build() = Auth(this)
    }
}
