package com.alvetec.rdcframework

import android.os.Looper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.alvetec.rdcframework.api.RDCAccountTypes
import com.alvetec.rdcframework.api.RDCDepositAccount
import com.alvetec.rdcframework.api.RDCFramework
import com.alvetec.rdcframework.api.RDCParameters
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DepositServerStandIn
import java.time.Duration

/**
 * Hosts the deposit framework the way com.jalretia.AlvetecDepositActivity does (RDCFramework reset and initialize,
 * parameters with the account, settings and schema, createFragment into the activity's container), in a plain
 * AppCompatActivity until the app compiles, against a fresh deposit server stand-in.
 */
object DepositHost {
    const val MEMBER = "100200"
    lateinit var server: DepositServerStandIn

    fun start(registered: Boolean = true): AppCompatActivity {
        server = DepositServerStandIn.start()
        if (registered) server.register(MEMBER)
        val context = RuntimeEnvironment.getApplication()
        RDCFramework.reset()
        RDCFramework.initialize(context)
        val parameters = RDCParameters()
        parameters.depositAccounts.add(RDCDepositAccount().apply {
            userName = "Pat Sample"; userEmail = "pat@example.com"; requestor = "sacu"; routing = "211489656"; member = MEMBER
            account = "100200-S1"; accountType = RDCAccountTypes.CHECKING; accountTitle = "Checking"; timestamp = 1700000000L
            session = "a1b2c3"; mac = "0123456789abcdef0123456789abcdef"
        })
        parameters.settings.isTestMode = true
        parameters.settings.serverUrl = "https://test.member-data.com"
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        val activity = controller.get()
        activity.setTheme(R.style.RDCTheme)
        controller.create()
        val container = FrameLayout(activity).apply { id = 0x7f0f0001 }
        activity.setContentView(container)
        activity.supportFragmentManager.beginTransaction().replace(container.id, RDCFramework.createFragment(activity, parameters)).commitNow()
        controller.start().resume().visible()
        return activity
    }

    /** Lets the app's threads, the stand-in and the main looper (its clock too) run until done() holds. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
