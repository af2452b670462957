/*
 * Declares small mutable holders of counters, keys and characters, plus companion functions on
 * BlockCipher and CharCipher that throw UnsupportedOperationException on every call. No code in
 * this file reads or writes the holders' fields, so any value beyond the defaults comes from
 * callers.
 */
package com.pelvinex.mobileEnablement.displayCard.cipher

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
class BlockCipher {
    var index = 0
    var left = 0
    var right = 0

    companion object {
        fun reverseKeys(keys: IntArray): Unit = throw UnsupportedOperationException("hidden-string helper")

        fun flipKeys(keys: IntArray): Unit = throw UnsupportedOperationException("hidden-string helper")

        fun feistel(value: Int): Int = throw UnsupportedOperationException("hidden-string helper")

        fun scramble(value: Int): Int = throw UnsupportedOperationException("hidden-string helper")
    }
}

class CallState {
    var index = 0
    var key = 0
}

class CharCipher {
    @JvmField
    var index = 0
    @JvmField
    var offset = 0
    var position = 0

    companion object {
        fun decrypt(key: Long, chars: CharArray?, seed: Int): CharArray = throw UnsupportedOperationException("hidden-string helper")

        fun expand(key: Long, chars: CharArray?, seed: Int): CharArray = throw UnsupportedOperationException("hidden-string helper")

        fun decode(key: Long, chars: CharArray?, seed: Int): CharArray = throw UnsupportedOperationException("hidden-string helper")

        @JvmStatic
        fun prepare(key: Long, chars: CharArray?, seed: Int): CharArray = throw UnsupportedOperationException("hidden-string helper")
    }
}

class CharCipherState {
    var index = 0
    var currentChar = '\u0000'
    var rotation = 0
}

class CharStreamState {
    @JvmField
    var index = 0
    @JvmField
    var key = 0
}

class IndexHolder {
    var index = 0
}
