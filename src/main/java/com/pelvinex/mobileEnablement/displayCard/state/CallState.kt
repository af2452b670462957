package com.pelvinex.mobileEnablement.displayCard.state

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
class CallState {
    var index = 0
    var key = 0
    var seed = 0
}
