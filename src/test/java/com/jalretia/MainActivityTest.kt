/*
 * Tests MainActivity as seen through MainScreen: the first URL, the JavaScript bridges, deep
 * links, refresh, the back key, error and SSL handling, logging, status bar, browser launching and
 * the delayed reload. Each test drives the activity, its WebView or the WebViewClient directly,
 * then checks the last URL loaded, the scripts run in the page, dialogs and broadcasts. Delayed
 * work is advanced with screen.idle, which gives the retry intervals and the two-second reload
 * their exact timing. The app-version post runs on another thread, so that test polls the bank
 * helper's list with real sleeps rather than the looper.
 */
package com.jalretia

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.provider.Settings
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import apptentive.com.android.feedback.Apptentive
import com.jalretia.MainScreen.Companion.BASE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.sacu.mobile.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startsAtTheActionPageWithItsBridges() {
        // The actionPage extra is added to BASE to form the first URL loaded.
        val screen = MainScreen(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("actionPage", "/transfers"))
        assertTrue(app is BankingApplication)
        assertEquals("$BASE/transfers", screen.page.lastLoadedUrl)
        // The bridge named main is the activity itself, and webView is the WebView wrapper, not
        // just objects of the right kind.
        assertSame(screen.activity, screen.page.getJavascriptInterface("main"))
        assertSame(screen.webView, screen.page.getJavascriptInterface("webView"))
        // The other bridges are only checked to be registered under these names.
        for (bridge in listOf("gps", "fpAuth", "bioAuth", "rdc", "tmx", "apptentive", "widget", "YWebViewHandler", "IPSAndroidInterface")) {
            assertNotNull(bridge, screen.page.getJavascriptInterface(bridge))
        }
    }

    @Test
    fun deepLinksOpenOnlyTheBanksOwnPages() {
        val screen = MainScreen()
        assertEquals(BASE, screen.page.lastLoadedUrl)
        screen.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$BASE/accounts/42")))
        assertEquals("$BASE/accounts/42", screen.page.lastLoadedUrl)
        // A view link to another host is ignored, and the last URL stays the bank page.
        screen.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/accounts")))
        assertEquals("$BASE/accounts/42", screen.page.lastLoadedUrl)
        // An actionPage extra on a later intent is loaded like one at start.
        screen.controller.newIntent(Intent().putExtra("actionPage", "/widget-enroll"))
        assertEquals("$BASE/widget-enroll", screen.page.lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsWithoutCacheUntilThePageFinishes() {
        val screen = MainScreen()
        val swipe = screen.activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)!!
        swipe.isRefreshing = true
        // A refresh clears the cache and reloads exactly once, but leaves the spinner running.
        screen.activity.onRefresh()
        assertTrue(screen.page.wasClearCacheCalled())
        assertEquals(1, screen.page.reloadInvocations)
        // The spinner is only cleared when the page finishes loading.
        screen.pageFinished()
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun backKeyAsksToLogOutOnAccountsElseGoesBackInThePage() {
        val screen = MainScreen()
        screen.webView.loadUrl("$BASE/transfers")
        screen.activity.onBackPressed()
        // Away from the accounts page, back is passed to the page's own router instead of leaving
        // the activity.
        assertEquals(listOf("ngAppBack()"), screen.scripts())

        screen.webView.loadUrl("$BASE/accounts")
        screen.activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.logout_prompt_message), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A zero-length idle runs the work posted by the button; the logout URL is loaded and the
        // activity finishes.
        screen.idle(0)
        assertEquals("$BASE/logged-out?logout=1", screen.page.lastLoadedUrl)
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun pageFinishedHandsTheDeviceToThePageAndLogsTheVersionOnce() {
        // The device name holds an apostrophe, which the check below shows removed, since the name
        // is put inside a single-quoted JavaScript string.
        Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "Kim's Phone")
        val screen = MainScreen()
        screen.pageFinished()
        val scripts = screen.scripts()
        // The device details are sent to the page in one script that starts by setting deviceId.
        val session = scripts.single { it.startsWith("sessionStorage.setItem('deviceId'") }
        assertTrue(session, session.contains("sessionStorage.setItem('deviceName', 'Kims Phone');"))
        assertTrue(session.contains("\"OS\":\"Android\""))
        assertTrue(scripts.contains("get_tmx_org_id();"))
        assertEquals(View.GONE, screen.activity.findViewById<View>(R.id.progressBar1)!!.visibility)
        assertEquals(View.VISIBLE, screen.webView.visibility)

        // The post runs on another thread, so it is polled for instead of advanced with the
        // looper.
        awaitAppVersions(screen, 1)
        assertEquals("{\"os\":1,\"fiId\":\"examplefi\",\"version\":\"2025010801\"}", screen.bank.appVersions[0].toString())
        // A second page finish must not post the version again; the half-second sleep gives a
        // second post time to arrive.
        screen.pageFinished()
        Thread.sleep(500)
        assertEquals(1, screen.bank.appVersions.size)
    }

    /**
     * Polls the posted versions up to 100 times, 100 ms apart, so it gives up after about ten
     * seconds.
     */
    private fun awaitAppVersions(screen: MainScreen, count: Int) {
        for (i in 0 until 100) {
            if (screen.bank.appVersions.size >= count) return
            Thread.sleep(100)
        }
        throw AssertionError("the bank stand-in got no app-version post")
    }

    @Test
    fun unreachableSiteShowsTheErrorPageAndRetriesLater() {
        val screen = MainScreen()
        receivedError(screen, "net::ERR_NAME_NOT_RESOLVED", "$BASE/accounts")
        // The first lookup failure shows the error page with a spinner and no error details.
        assertEquals("file:///android_asset/error.html?version=6.24.8&showSpinner=1", screen.page.lastLoadedUrl)
        // Five seconds later the failing URL is tried again.
        screen.idle(5000)
        assertEquals("$BASE/accounts", screen.page.lastLoadedUrl)
        receivedError(screen, "net::ERR_NAME_NOT_RESOLVED", "$BASE/accounts")
        // The second retry waits longer: at 29 seconds the error page is still showing, and one
        // more second loads the URL.
        screen.idle(29000)
        assertTrue(screen.page.lastLoadedUrl.startsWith("file:///android_asset/error.html"))
        screen.idle(1000)
        assertEquals("$BASE/accounts", screen.page.lastLoadedUrl)

        // The same error code with another description shows the error page with the error name,
        // without the net:: prefix, and the URL-encoded failing address instead of a spinner.
        receivedError(screen, "net::ERR_CONNECTION_REFUSED", "$BASE/accounts")
        assertEquals("file:///android_asset/error.html?version=6.24.8&error=ERR_CONNECTION_REFUSED&errorUrl=https%3A%2F%2Fbanking.example%2Faccounts",
            screen.page.lastLoadedUrl)
    }

    @Test
    fun aPageThatLoadsAfterTheRetriesRanOutStartsThemAgain() {
        val screen = MainScreen()
        // Each failure is followed by a minute of idle time, long enough for any retry interval
        // shown above, so the retries run out.
        repeat(WebViewA3.maxErrorRetries + 1) {
            receivedError(screen, "net::ERR_NAME_NOT_RESOLVED", "$BASE/accounts")
            screen.idle(60000)
        }
        // Once the retries are spent the error page shows neither a spinner nor error details.
        assertEquals("file:///android_asset/error.html?version=6.24.8", screen.page.lastLoadedUrl)
        // A page that starts and finishes resets the retry count, so the next failure again shows
        // the spinner and retries after five seconds.
        screen.page.webViewClient.onPageStarted(screen.webView, BASE, null)
        screen.pageFinished()
        receivedError(screen, "net::ERR_NAME_NOT_RESOLVED", "$BASE/accounts")
        assertEquals("file:///android_asset/error.html?version=6.24.8&showSpinner=1", screen.page.lastLoadedUrl)
        screen.idle(5000)
        assertEquals("$BASE/accounts", screen.page.lastLoadedUrl)
    }

    /**
     * Always reports ERROR_HOST_LOOKUP on the main frame; only the description changes, so the
     * different paths in the tests above are chosen by the description text.
     */
    private fun receivedError(screen: MainScreen, description: String, url: String) {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = description
        }
        screen.page.webViewClient.onReceivedError(screen.webView, request, error)
    }

    @Test
    fun sslErrorOnThePinnedBankShowsThePinningErrorElseCancels() {
        val screen = MainScreen()
        var cancelled = false
        // The same certificate, issued to the bank's host, is used for both errors.
        @Suppress("DEPRECATION") val certificate = android.net.http.SslCertificate("banking.example", "CA", "", "")
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        // An untrusted certificate on a bank URL loads the pinning error page with the app id, and
        // the handler is neither cancelled nor allowed to proceed.
        screen.page.webViewClient.onReceivedSslError(screen.webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "$BASE/accounts"))
        assertEquals("file:///android_asset/error.html?version=6.24.8&error=PINNING_ERROR&appid=org.sacu.mobile", screen.page.lastLoadedUrl)
        assertFalse(cancelled)
        // An expired certificate on another host is cancelled and written to the page's session
        // storage log; the two calls differ in both the error type and the URL.
        screen.page.webViewClient.onReceivedSslError(screen.webView, handler, SslError(SslError.SSL_EXPIRED, certificate, "https://cdn.example/app.js"))
        assertTrue(cancelled)
        assertTrue(screen.scripts().single().startsWith("setSessionStorageItems(\"AndroidLog: SSL Certificate has expired, URL: https:"))
    }

    @Test
    fun pageLogReachesWebLoggerOnceThePageHasOne() {
        val screen = MainScreen()
        screen.pageFinished()
        // Reads off the scripts run so far, so the next read holds only what follows the answer
        // below.
        screen.scripts()
        // The activity first asks the page whether webLogger exists; answering true lets it send
        // its log lines.
        screen.callbacks.getValue("typeof webLogger === 'function' \n")!!.onReceiveValue("true")
        val logged = screen.scripts()
        // The startup URL line reaches webLogger at level info, prefixed with a number.
        assertTrue(logged.toString(), logged.any { it.matches(Regex("if \\(window.webLogger !== undefined\\) \\{webLogger\\('info', '\\d+ Startup URL: https://banking.example'\\);}")) })
        // Once the lines have gone to the page, the Log buffer is empty.
        assertTrue(Log.getBuffer().isEmpty())
    }

    @Test
    fun transferEventGoesToFeedbackAndRefreshesThePlacedWidget() {
        val screen = MainScreen()
        // A widget is placed first so the event has a widget to refresh.
        shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).createWidget(QuickBalanceWidget::class.java, R.layout.quick_balance_auth)
        screen.activity.handleSpaEvent("TRANSFER_FUNDS")
        assertTrue(Log.getBuffer().any { it.message.endsWith("engage: InteractionNotShown") })
        // The widget update is sent three seconds after the event, not at once.
        screen.idle(3000)
        val update = shadowOf(app).broadcastIntents.last()
        assertEquals("org.sacu.mobile.APPWIDGET_UPDATE", update.action)
        // The update asks the widget to refresh without the cache.
        assertTrue(update.getBooleanExtra("refreshNoCache", false))
    }

    @Test
    fun statusBarTakesThePagesColourAndReverts() {
        val screen = MainScreen()
        screen.activity.setStatusBarColor("#336699", "Accounts")
        assertEquals(Color.parseColor("#336699"), screen.activity.window.statusBarColor)
        // With this colour the light-status-bar flag is set; reverting puts back colorPrimaryDark
        // and clears all flags.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, screen.activity.window.decorView.systemUiVisibility)
        screen.activity.revertStatusBarColor()
        assertEquals(app.getColor(R.color.colorPrimaryDark), screen.activity.window.statusBarColor)
        assertEquals(0, screen.activity.window.decorView.systemUiVisibility)
    }

    @Test
    fun launchBrowserSendsBankLinksToABrowserAndOthersToTheirApp() {
        val screen = MainScreen()
        // The bank's host is matched regardless of the scheme's case, and the URL handed on has a
        // lowercase scheme.
        screen.activity.launchBrowser("HTTPS://banking.example/help")
        val bank = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, bank.action)
        // Bank links open the main activity of the browser app through a selector, so they leave
        // the app and open in a browser.
        assertTrue(bank.selector!!.hasCategory(Intent.CATEGORY_APP_BROWSER))
        assertEquals("https://banking.example/help", bank.dataString)
        screen.activity.launchBrowser("https://partner.example/offer")
        val other = shadowOf(screen.activity).nextStartedActivity
        // Links to other hosts use a plain view intent, so any app that handles them can take
        // them.
        assertEquals(Intent.ACTION_VIEW, other.action)
        assertEquals("https://partner.example/offer", other.dataString)
    }

    @Test
    fun rootedDeviceIsReportedToThePage() {
        val screen = MainScreen()
        // The tags are set after the screen is built; the check reads them when it is called.
        ShadowBuild.setTags("release-keys,test-keys")
        screen.activity.isDeviceRooted()
        // A build tag containing test-keys is enough to report the device as rooted, with that
        // reason, to the page.
        assertEquals(listOf("deviceRooted('{\"isDeviceRooted\":true,\"reason\":\"Build tags contains test-keys\"}');"), screen.scripts())
    }

    @Test
    fun reloadAppLoadsTheBaseUrlTwoSecondsLater() {
        val screen = MainScreen()
        screen.webView.loadUrl("$BASE/transfers")
        (screen.page.getJavascriptInterface("webView") as WebViewA3).reloadApp()
        // Nothing happens at 1.9 seconds; the base URL is loaded once two seconds have passed.
        screen.idle(1900)
        assertEquals("$BASE/transfers", screen.page.lastLoadedUrl)
        screen.idle(100)
        assertEquals(BASE, screen.page.lastLoadedUrl)
    }
}
