package com.pelvinex.mobileEnablement.displayCard.decoding

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
class DecodeState {
    var count = 0
    var position = 0
    var current = '\u0000'
    var previous = '\u0000'
}

class DecodeState3 {
    var index = 0
    var state = '\u0000'
}
