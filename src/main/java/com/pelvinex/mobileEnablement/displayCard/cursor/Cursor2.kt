package com.pelvinex.mobileEnablement.displayCard.cursor

// Plain holder for the hidden-string helpers that the decode routines call: it decodes nothing and
// loads no class, so a decode fails at run time (README, "Card network").
class Cursor2 {
    var cursor = 0
}
