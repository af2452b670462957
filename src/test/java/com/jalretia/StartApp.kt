package com.jalretia

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start command (README "Start"): `mvn -q test -Dtest=StartApp` creates the real
 * BankingApplication and MainActivity under Robolectric, with the bank's stand-in running, and
 * prints what the main screen shows. Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val screen = MainScreen()
        println("Application:  " + RuntimeEnvironment.getApplication().javaClass.name)
        println("Main screen:  " + screen.activity.javaClass.name + " showing " + screen.page.lastLoadedUrl)
        val bridges = listOf("main", "webView", "gps", "fpAuth", "bioAuth", "rdc", "tmx", "apptentive", "widget", "YWebViewHandler", "IPSAndroidInterface")
        println("JS bridges:   " + bridges.joinToString { it + "=" + screen.page.getJavascriptInterface(it)?.javaClass?.simpleName })
        screen.pageFinished(screen.page.lastLoadedUrl)
        screen.scripts().filter { !it.contains("webLogger") }.forEach { println("Page script:  " + it.replace("\n", " ")) }
        for (i in 0 until 100) if (screen.bank.appVersions.isEmpty()) Thread.sleep(100)
        println("Bank got:     app-version " + screen.bank.appVersions)
    }
}
