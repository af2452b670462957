/*
 * Reads loosely typed values from string-keyed maps, such as parsed JSON. The opt and get readers
 * fall back to a default when the value is missing or has the wrong type. The required readers
 * throw MissingKeyException instead.
 */
package apptentive.com.android.util

fun Map<String, Any?>.getRequiredList(key: String) =
    this.optList(key) ?: throw MissingKeyException(key)

fun Map<String, Any?>.getRequiredMap(key: String) =
    this.optMap(key) ?: throw MissingKeyException(key)

fun Map<String, Any?>.getRequiredString(key: String) =
    this.optString(key) ?: throw MissingKeyException(key)

fun Map<String, Any?>.getBoolean(key: String, defaultValue: Boolean = false): Boolean {
    val value = this[key]
    return if (value is Boolean) value else defaultValue
}

fun Map<String, Any?>.getInt(key: String, defaultValue: Int): Int {
    val value = this[key]
    // Doubles are truncated toward zero, so 3.9 becomes 3 and -2.7 becomes -2. Other numeric types
    // such as Long fall back to the default.
    return when (value) {
        is Int -> value
        is Double -> value.toInt()
        else -> defaultValue
    }
}

fun Map<String, Any?>.optList(key: String, defaultValue: List<Any>? = null): List<Any>? {
    val value = this[key]
    // The element type is not checked, so a list holding nulls or mixed types is returned as it
    // is.
    return if (value is List<*>) value as List<Any> else defaultValue
}

fun Map<String, Any?>.optMap(key: String, defaultValue: Map<*, *>? = null): Map<*, *>? {
    val value = this[key]
    return if (value is Map<*, *>) value else defaultValue
}

fun Map<String, Any?>.optString(key: String, defaultValue: String? = null): String? {
    // Any non-null value is converted to text, so 5 becomes "5". getRequiredString therefore
    // throws only when the key is absent or maps to null.
    return this[key]?.toString() ?: defaultValue
}
