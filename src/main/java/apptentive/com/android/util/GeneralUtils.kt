/*
 * Returns true only when every argument is null, including when none are passed.
 */
package apptentive.com.android.util

fun allNull(vararg args: Any?): Boolean {
    for (arg in args) {
        if (arg != null) {
            return false
        }
    }
    return true
}
