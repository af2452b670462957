package apptentive.com.android.util

import java.util.UUID

/**
 * The result is 36 characters: lowercase hex digits in groups of 8-4-4-4-12 joined by hyphens.
 */
object UUIDUtils {
    /**
     * Generates a Universally Unique Identifier. It will have the form.
     * "xxxxxxxx-xxxx-Mxxx-Nxxx-xxxxxxxxxxxx" where all the x's are replaced by a randomly generated
     * set of hex digits.
     * This implementation makes no guarantee about how the UUID is generated but is guaranteed to
     * conform to the standard form for a type 4 UUID.
     *
     * @return the randomly generated UUID
     */
    @JvmStatic
    fun generateUuid(): String = UUID.randomUUID().toString()
}
