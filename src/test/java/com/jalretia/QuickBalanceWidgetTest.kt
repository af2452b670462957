package com.jalretia

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.core.app.JobIntentService
import financial.atomic.KeyStoreStandIn
import java.security.KeyStore
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.sacu.mobile.R
import standin.BankStandIn
import standin.BankStandIn.Account

/** The quick-balance widget on a home screen: the device has a lock screen, and the bank's page enrols the widget. */
@RunWith(RobolectricTestRunner::class)
class QuickBalanceWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow creates widgets from a layout and hands back the inflated view each one currently
     * shows.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The last flag decides whether the lock button shows: Savings, with false, has it GONE in the
     * several-accounts test.
     */
    private val checking = Account("ck-1", "Checking", "$1,234.56", "Available", true)

    @Before
    fun lockScreenAndKeyStore() {
        // Without a secure lock screen the widget shows only its passcode error, as
        // withoutALockScreenTheWidgetAsksForOne checks.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        KeyStoreStandIn.install()
        // JobIntentService keeps each service's JobScheduler statically; a fresh process starts without one.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(JobIntentService::class.java, "sClassWorkEnqueuer").clear()
    }

    @Test
    fun withoutATokenTheWidgetAsksToSignInOnTheEnrolPage() {
        // Every test starts from the sign-in layout, which offers auth_login while no token is
        // stored.
        val id = widgets.createWidget(QuickBalanceWidget::class.java, R.layout.quick_balance_auth)
        widgets.getViewFor(id).findViewById<View>(R.id.auth_login).performClick()
        val enrol = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, enrol.component!!.className)
        assertEquals("/widget-enroll", enrol.getStringExtra("actionPage"))
        // Single-top lets the enrol request reach an already open MainActivity instead of stacking
        // a new one.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, enrol.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    @Test
    fun withATokenTheWidgetShowsItsAccountsBalanceAndSetsItsRefreshAlarm() {
        val id = widgets.createWidget(QuickBalanceWidget::class.java, R.layout.quick_balance_auth)
        val screen = signIn(checking)
        assertEquals(app.getString(R.string.app_name), text(id, R.id.fi_name))
        assertEquals(listOf("Checking"), chooseAccount(id, 0))
        assertEquals("$1,234.56", text(id, R.id.balance))
        assertEquals("Available as of", text(id, R.id.balance_label))
        // The chosen account id is stored under the widget's id as key, so each widget instance
        // keeps its own account.
        assertEquals("ck-1", app.getSharedPreferences("org.sacu.mobile.PREFERENCE_FILE_KEY", 0).getString("$id", null))

        view(id).findViewById<View>(R.id.lock).performClick()
        val lock = shadowOf(app).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, lock.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Handing the lock intent to the open screen makes it load the card-controls page of the
        // shown account, ck-1.
        screen.controller.newIntent(lock)
        assertEquals("${MainScreen.BASE}/accounts/card-controls/ck-1", screen.page.lastLoadedUrl)
        view(id).findViewById<View>(R.id.transfer).performClick()
        assertEquals("/transfers?fromDeviceFeature=qbWidget", shadowOf(app).nextStartedActivity.getStringExtra("actionPage"))

        // Showing a balance schedules a repeating alarm of 15 × 60 × 1000 = 900000 ms whose
        // broadcast carries the widget's update action.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(15 * 60 * 1000L, alarm.intervalMs)
        assertEquals("org.sacu.mobile.APPWIDGET_UPDATE", shadowOf(alarm.operation).savedIntent.action)
    }

    @Test
    fun withSeveralAccountsTheWidgetListsThemAndShowsTheChosenOne() {
        val id = widgets.createWidget(QuickBalanceWidget::class.java, R.layout.quick_balance_auth)
        signIn(checking, Account("sv-2", "Savings", "$99.00", "Current", false), Account("vc-3", "Visa", "$12.00", "Owed", true))
        // Rows come back in the order the bank holds the accounts, and row 1 picks Savings.
        assertEquals(listOf("Checking", "Savings", "Visa"), chooseAccount(id, 1))
        assertEquals("Savings", text(id, R.id.account_name))
        assertEquals("Current as of", text(id, R.id.balance_label))
        assertEquals(View.GONE, view(id).findViewById<View>(R.id.lock).visibility)
    }

    @Test
    fun widgetDisabledByTheBankSignsTheWidgetOut() {
        val id = widgets.createWidget(QuickBalanceWidget::class.java, R.layout.quick_balance_auth)
        val screen = signIn(checking)
        chooseAccount(id, 0)
        screen.bank.setWidgetEnabled(false)
        // true asks for a forced update, and the bank's disabled answer must bring back the
        // sign-in layout, empty the token and cancel the refresh alarm.
        MainActivity.updateQuickBalanceWidget(true)
        work { view(id).findViewById<View>(R.id.auth_login) != null }
        assertEquals("", prefs.getString("WidgetAuthToken", ""))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun withoutALockScreenTheWidgetAsksForOne() {
        // Runs after the @Before step, so it overrides the secure lock screen set there.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        val id = widgets.createWidget(QuickBalanceWidget::class.java, R.layout.quick_balance_auth)
        assertTrue(text(id, R.id.err_msg)!!.startsWith("Device Passcode required"))
    }

    @Test
    fun theAlarmsRefreshRunsOnceTheAppsScreenIsGone() {
        val id = widgets.createWidget(QuickBalanceWidget::class.java, R.layout.quick_balance_auth)
        val screen = signIn(checking)
        chooseAccount(id, 0)
        screen.controller.pause().stop().destroy()
        MainActivity.activityRef.clear() // as the collector does with the destroyed screen
        // Emptying the balance makes the check below pass only on a value written by this alarm's
        // refresh.
        view(id).findViewById<TextView>(R.id.balance).text = ""
        // Firing the alarm sends its broadcast, and work then runs the job with that broadcast as
        // its intent.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        work { text(id, R.id.balance) == "$1,234.56" }
    }

    @Test
    fun theCachedTokenServesUntilFiveMinutesBeforeItExpiresThenTheRefreshTokenRenewsIt() {
        val id = widgets.createWidget(QuickBalanceWidget::class.java, R.layout.quick_balance_auth)
        signIn(checking)
        chooseAccount(id, 0)
        val token = prefs.getString("WidgetAccessToken", "")
        // A first refresh with the freshly issued token must leave the cached access token
        // unchanged.
        refresh(id)
        assertEquals(token, prefs.getString("WidgetAccessToken", ""))

        val refreshToken = prefs.getString("WidgetRefreshToken", "")
        // An unsigned JWT expiring in 240 seconds falls inside the five-minute margin, so the next
        // refresh must renew both the access and the refresh token.
        prefs.edit().putString("WidgetAccessToken", jwtExpiringIn(4 * 60)).commit()
        refresh(id)
        assertNotEquals(token, prefs.getString("WidgetAccessToken", ""))
        assertNotEquals(refreshToken, prefs.getString("WidgetRefreshToken", ""))
    }

    @Test
    fun aRefusedRefreshTokenFallsBackToTheSignedRequest() {
        val id = widgets.createWidget(QuickBalanceWidget::class.java, R.layout.quick_balance_auth)
        signIn(checking)
        chooseAccount(id, 0)
        prefs.edit().remove("WidgetAccessToken").putString("WidgetRefreshToken", "already-used").commit()
        refresh(id)
        assertNotEquals("already-used", prefs.getString("WidgetRefreshToken", ""))
    }

    @Test
    fun aBankThatNoLongerKnowsTheDeviceMakesTheWidgetAskToSignInAgain() {
        val id = widgets.createWidget(QuickBalanceWidget::class.java, R.layout.quick_balance_auth)
        signIn(checking)
        BankStandIn.start()
        view(id).findViewById<View>(R.id.account_selection).performClick()
        work { view(id).findViewById<View>(R.id.auth_login) != null }
        assertEquals("", prefs.getString("WidgetAuthToken", ""))
        // Signing the widget out also deletes its key pair from the Android key store.
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("WidgetRSAKey"))
    }

    @Test
    fun anAsOfDateThatCannotBeReadIsShownAsItCame() {
        // A date string that formatDate cannot parse comes back unchanged.
        assertEquals("08/01/2025", QuickBalanceService().formatDate("08/01/2025"))
    }

    /** The bank holds [accounts]; the page enrols the widget's key with it and saves the auth token it answers. */
    private fun signIn(vararg accounts: Account): MainScreen {
        val screen = MainScreen()
        accounts.forEach(screen.bank::addAccount)
        val widget = screen.page.getJavascriptInterface("widget") as WidgetAuthService
        // Asking for the public key makes the app evaluate exactly one script, a widgetAuthEnroll
        // call with two quoted arguments, and single() fails on any other count.
        widget.getPublicKey()
        val enrol = Regex("widgetAuthEnroll\\('(.+)', '(.+)'\\)").find(screen.scripts().single())!!.groupValues
        widget.saveAuthToken(screen.bank.enrollWidget(enrol[1], enrol[2].replace("\\n", "\n")))
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling job 1 drops the work that saving the token enqueued, so work() later asserts
        // on a job queued by the step under test.
        app.getSystemService(JobScheduler::class.java).cancel(1)
        return screen
    }

    /** Taps the account prompt, then row [row] of the list as a home screen shows it; answers the rows' names. */
    private fun chooseAccount(id: Int, row: Int): List<String> {
        // The tap queues work that swaps the widget to its list layout, and work waits for that
        // list.
        view(id).findViewById<View>(R.id.account_selection).performClick()
        work { view(id).findViewById<View>(R.id.account_list) != null }
        val list = view(id).findViewById<ListView>(R.id.account_list)
        // The remote adapter's service intent is read by reflection so that the list service can
        // be built the way a home screen binds it.
        val intent = ReflectionHelpers.callInstanceMethod<Intent>(list.adapter, "getRemoteViewsServiceIntent")
        val factory = Robolectric.buildService(QuickBalanceListViewService::class.java, intent).create().get().onGetViewFactory(intent)
        factory.onDataSetChanged()
        val rows = (0 until factory.count).map { factory.getViewAt(it) }
        rows.forEach { ReflectionHelpers.callInstanceMethod<Any>(it, "addFlags", ClassParameter.from(Int::class.javaPrimitiveType, 2)) }
        // A plain adapter inflates each row's RemoteViews into a FrameLayout, so measuring and
        // laying out below produce real child views.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int): RemoteViews = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                FrameLayout(app).apply { addView(rows[position].apply(app, this)) }
        }
        // A fixed 480 by 800 layout makes the ListView create its children, and all rows must fit
        // in it or names would miss some.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        // Each child is the FrameLayout made by getView, and its first child is the row's
        // TextView.
        val names = (0 until list.childCount).map { ((list.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() }
        list.performItemClick(list.getChildAt(row), row, row.toLong())
        work { view(id).findViewById<View>(R.id.balance) != null }
        return names
    }

    /** The app's own refresh of the widget, with its balance cleared on screen first. */
    private fun refresh(id: Int) {
        view(id).findViewById<TextView>(R.id.balance).text = ""
        // false asks for an ordinary, unforced update, which then goes through the token checks.
        MainActivity.updateQuickBalanceWidget(false)
        work { text(id, R.id.balance) == "$1,234.56" }
    }

    /** Delivers the broadcasts sent, runs the work that the widget queued (the job's intent is its last broadcast) and waits for [done]. */
    private fun work(done: () -> Boolean) {
        // Idling delivers pending broadcasts so the widget can enqueue its job.
        shadowOf(Looper.getMainLooper()).idle()
        val jobs = app.getSystemService(JobScheduler::class.java)
        // The job must be pending to prove the widget queued work, and cancelling it keeps the
        // scheduler from running the same work as well.
        assertNotNull(jobs.getPendingJob(1))
        jobs.cancel(1)
        Robolectric.buildService(QuickBalanceService::class.java).create().get().onHandleWork(shadowOf(app).broadcastIntents.last())
        // Up to 200 checks 50 ms apart, about 10 seconds, idling the main looper each time so
        // results posted back to it reach the views.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("the widget's work did not finish")
    }

    private fun jwtExpiringIn(seconds: Int): String {
        // exp is in whole seconds since the epoch, so jwtExpiringIn(240) at time T gives T + 240.
        val exp = System.currentTimeMillis() / 1000 + seconds
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // Header and payload are URL-safe unpadded Base64 joined by dots, with an empty signature
        // after the trailing dot.
        return b64.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." + b64.encodeToString("{\"exp\":$exp}".toByteArray()) + "."
    }

    private fun view(id: Int) = widgets.getViewFor(id)

    private fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId)?.text?.toString()
}
