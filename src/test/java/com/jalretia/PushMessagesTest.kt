package com.jalretia

import android.app.NotificationManager
import android.os.Bundle
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.sacu.mobile.R

/** Firebase messages as they reach the app's messaging service while the main screen is open. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built outside any test method, so JUnit's new instance per test gives every test its own
     * created service.
     */
    private val service = Robolectric.buildService(A3FirebaseMessagingService::class.java).create().get()

    @Test
    fun aNewTokenGoesToThePageAndAMessageOpensItsActionPage() {
        val screen = MainScreen()
        // The token is handed over before the page has finished, and the assertion shows it
        // reaches sessionStorage once pageFinished has run and scripts() has drained the main
        // looper.
        service.onNewToken("fcm-token-1")
        screen.pageFinished()
        assertTrue(screen.scripts().any { it.contains("sessionStorage.setItem('vendorPushId', 'fcm-token-1');") })

        service.onMessageReceived(message(mapOf("actionPage" to "/accounts/42"), "Deposit received", "Your deposit of $50.00 has posted."))
        // 100 is the id the service posts its notification under, and the test expects it on the
        // app's default channel.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(100)
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.channelId)
        assertEquals("Deposit received", shadowOf(notification).contentTitle)
        screen.controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        assertEquals("${MainScreen.BASE}/accounts/42", screen.page.lastLoadedUrl)
    }

    @Test
    fun aPushSignInApprovedOnItsScreenReachesTheBank() {
        val screen = MainScreen()
        // The third argument is false here, unlike the true in the auto-respond test, so this
        // sign-in needs the prompt screen.
        val push = screen.bank.pushAuthMessage("user-7", "session-7", false)
        // Drops activities started while MainScreen was set up, so nextStartedActivity below is
        // the one this message starts.
        shadowOf(app).clearNextStartedActivities()
        service.onMessageReceived(message(push, "Sign-in request", "Is this you signing in?"))
        // The prompt is launched from the exact intent the service started, as the system would
        // launch it.
        val prompt = Robolectric.buildActivity(PushAuthActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Is this you signing in?", prompt.findViewById<TextView>(R.id.push_auth_body).text.toString())
        prompt.findViewById<TextView>(R.id.push_auth_approve).performClick()
        assertTrue(prompt.isFinishing)
        // The bank's answer must echo the message's transactionId as pushId, carry AUTHORIZE for
        // the approve tap, and name this device's id.
        val answer = awaitAnswer(screen)
        assertEquals(push["transactionId"], answer.get("pushId").asString)
        assertEquals("AUTHORIZE", answer.get("action").asString)
        assertEquals(MainActivity.getOrCreateDeviceId(app), answer.get("deviceId").asString)
    }

    @Test
    fun anAutoRespondPushSignInIsAnsweredWithoutAScreen() {
        val screen = MainScreen()
        shadowOf(app).clearNextStartedActivities()
        service.onMessageReceived(message(screen.bank.pushAuthMessage("user-7", "session-8", true), "Sign-in request", "Signing in"))
        // Null proves the auto-respond message started no activity at all.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("session-8", awaitAnswer(screen).get("sessionId").asString)
    }

    @Test
    fun aDataOnlyPushSignInOpensItsScreen() {
        val screen = MainScreen()
        val push = screen.bank.pushAuthMessage("user-7", "session-9", false)
        shadowOf(app).clearNextStartedActivities()
        // Only the data keys go in, with no gcm.n. keys, so the message has no notification part,
        // yet the prompt must still start with transactionId as an extra.
        service.onMessageReceived(RemoteMessage(Bundle().apply { push.forEach(::putString) }))
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(PushAuthActivity::class.java.name, prompt?.component?.className)
        assertEquals(push["transactionId"], prompt.getStringExtra("transactionId"))
    }

    /** An FCM message with a notification part and [data]. */
    private fun message(data: Map<String, String>, title: String, body: String) = RemoteMessage(Bundle().apply {
        data.forEach(::putString)
        // The gcm.n. keys form the notification part that RemoteMessage exposes, and gcm.n.e marks
        // it present.
        putString("gcm.n.e", "1")
        putString("gcm.n.title", title)
        putString("gcm.n.body", body)
    })

    private fun awaitAnswer(screen: MainScreen): com.google.gson.JsonObject {
        // Up to 100 checks 50 ms apart, about 5 seconds, before the test fails.
        repeat(100) {
            screen.bank.pushAuthResponses.firstOrNull()?.let { return it }
            Thread.sleep(50)
        }
        fail("the bank got no push-auth answer")
        // fail always throws, but Kotlin sees it as returning Unit, so this throw gives the
        // function a JsonObject-typed exit.
        throw AssertionError()
    }
}
