package com.pelvinex.mobileEnablement.displayCard.util

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
class CharCipher {
    var index = 0
    var outputIndex = 0

    companion object {
        fun transform(key: Long, chars: CharArray?, seed: Int): CharArray = throw UnsupportedOperationException("hidden-string helper")
    }
}
