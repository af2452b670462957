/*
 * Base64-encodes byte arrays and strings; strings default to unwrapped output.
 */
package financial.atomic.encoding

import android.util.Base64

fun ByteArray.encodeBase64(flags: Int): String = String(
    Base64.encode(this, flags)
)

fun String.encodeString(flags: Int = Base64.NO_WRAP): String = this.toByteArray().encodeBase64(
    flags
)
