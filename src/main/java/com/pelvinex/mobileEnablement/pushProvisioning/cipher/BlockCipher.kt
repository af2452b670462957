package com.pelvinex.mobileEnablement.pushProvisioning.cipher

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
class BlockCipher {
    var blockIndex = 0
    var left = 0
    var right = 0

    companion object {
        fun expandKey(keys: IntArray): Unit = throw UnsupportedOperationException("hidden-string helper")

        fun substitute(value: Int): Int = throw UnsupportedOperationException("hidden-string helper")
    }
}

class IndexHolder2 {
    var index = 0
    var currentChar = '\u0000'
}
