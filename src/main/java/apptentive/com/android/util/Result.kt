/*
 * Holds an outcome: a non-null value, or data with its error.
 */
package apptentive.com.android.util

@InternalUseOnly
sealed class Result<out T> {
    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(val data: Any, val error: Throwable) : Result<Nothing>()
}
