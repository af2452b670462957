package com.pelvinex.mobileEnablement.displayCard.b;

/** A card's result, as the minified displayCard/c/d.java names it. */
public class c {
}
