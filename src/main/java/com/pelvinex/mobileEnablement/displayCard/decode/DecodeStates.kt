package com.pelvinex.mobileEnablement.displayCard.decode

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
class DecodeState2 {
    var index = 0
}

class DecodeState3 {
    var index = 0
    var value = '\u0000'
}
