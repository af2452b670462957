/*
 * Stand-in for the TMX profiling SDK's logger and its hidden-string helpers (not served), as TlsSocketFactory calls
 * them. The logger writes to Android's log. StringCodec and the key sources are plain holders: they decode nothing
 * and hold no key, so TlsSocketFactory's decodes fail at run time (README, "Card network").
 */
package com.dalsalio.internal.rl.tmxprofilingconnections

import android.util.Log

object ProfilingLog {
    @JvmStatic
    fun getTag(type: Class<*>): String = type.simpleName

    object Logger {
        @JvmStatic
        fun error(tag: String, message: String) {
            Log.e(tag, message)
        }

        @JvmStatic
        fun warning(tag: String, message: String) {
            Log.w(tag, message)
        }
    }
}

object StringCodec {
    @JvmStatic
    fun decode(encoded: String, first: Char, second: Char, third: Char): String = throw UnsupportedOperationException("hidden-string helper")

    @JvmStatic
    fun decodePair(encoded: String, first: Char, second: Char): String = throw UnsupportedOperationException("hidden-string helper")
}

object PrimaryKeySource {
    @JvmStatic
    fun key(): Int = throw UnsupportedOperationException("hidden-string helper")
}

object SecondaryKeySource {
    @JvmStatic
    fun key(): Int = throw UnsupportedOperationException("hidden-string helper")
}

object TertiaryKeySource {
    @JvmStatic
    fun key(): Int = throw UnsupportedOperationException("hidden-string helper")
}

object QuaternaryKeySource {
    @JvmStatic
    fun key(): Int = throw UnsupportedOperationException("hidden-string helper")
}
