package com.jalretia;

/**
 * The "IPSAndroidInterface" bridge. The page calls no method on it, so it only marks the app for
 * the page's scripts that test for the bridge.
 */
public class WebAppInterface {
    WebAppInterface(MainActivity activity) {
    }
}
