package com.pelvinex.mobileEnablement.displayCard.cipher

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
class CipherState {
    var index = 0
    var length = 0
    var position = 0
    var offset = 0
    var count = 0
    var currentChar = '\u0000'
    var lastChar = '\u0000'
}

class DecodeState {
    var length = 0
    @JvmField
    var index = 0
}
