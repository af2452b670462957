package com.pelvinex.mobileEnablement.displayCard.appinfo;

/** The app's information, as the minified displayCard/c/c.java names it. */
public class b {
}
