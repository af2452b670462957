/*
 * Extension that puts an entry only for a non-null value, returning put's result or null.
 */
package com.pelvinex.mobileEnablement.mepAnalytics.utils

object Utils {
    fun MutableMap<String, Any>.putIfNotNull(key: String, value: Any?): Any? = if (value != null) put(key, value) else null
}
