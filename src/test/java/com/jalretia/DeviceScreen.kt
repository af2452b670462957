package com.jalretia

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * MainScreen on a device where these permissions were allowed before the app started: by default location, since
 * the start asks for it, and while that request stays unanswered Android answers any other request at once with
 * nothing.
 */
fun deviceScreen(vararg allowed: String = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)): MainScreen {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*allowed)
    return MainScreen()
}

/** Runs the main looper until work on other threads (a server's answer) has come back, or the time is up. */
fun awaitUntil(millis: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    if (!done()) throw AssertionError("not done in $millis ms")
}
