/* Stand-in for the Apptentive SDK's exception for a missing map key (apptentive.com.android.util), used by MapExtensions.kt. */
package apptentive.com.android.util

class MissingKeyException(key: String) : RuntimeException("Missing key: $key")
