/*
 * Adds list helpers: a copy with one element appended, and a null-tolerant non-empty check.
 */
package apptentive.com.android.util

fun <T> List<T>.plusElement(e: T): List<T> {
    val length = this.size + 1
    return List(length) { index -> if (index < this.size) this[index] else e }
}

val List<Any?>?.isNotEmpty: Boolean
    get() = this != null && !this.isEmpty()
