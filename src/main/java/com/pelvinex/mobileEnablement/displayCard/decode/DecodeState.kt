package com.pelvinex.mobileEnablement.displayCard.decode

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
class DecodeState {
    var index = 0
    var count = 0
    var current = '\u0000'
    var previous = '\u0000'
    var currentChar = '\u0000'
    var lastChar = '\u0000'
}
