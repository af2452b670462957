package com.pelvinex.mobileEnablement.pushProvisioning.decoding

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
class DecodeState {
    var position = 0
    var count = 0
    var currentChar = '\u0000'
    var previousChar = '\u0000'
}
