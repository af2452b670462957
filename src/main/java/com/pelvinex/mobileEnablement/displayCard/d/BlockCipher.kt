package com.pelvinex.mobileEnablement.displayCard.d

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
class BlockCipher {
    var index = 0
    var left = 0
    var right = 0

    companion object {
        fun reverseKeys(keys: IntArray): Unit = throw UnsupportedOperationException("hidden-string helper")

        fun mix(value: Int): Int = throw UnsupportedOperationException("hidden-string helper")
    }
}
