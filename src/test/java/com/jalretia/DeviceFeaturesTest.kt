/*
 * Tests the page's device bridges under Robolectric: contact picking, location, passkeys, device
 * profiling, feedback events and FastLink messages. Each test builds a screen with deviceScreen
 * and reaches a bridge through the page's JavaScript interfaces or an activity method. It feeds in
 * what the device or a service would answer, then checks the scripts sent to the page or the
 * activity started. Contacts answers resolver queries for a single contact. fusedLocation swaps
 * the location client for a proxy. Passkeys posts page messages straight to PasskeyWebListener and
 * collects its replies. tmxRoundTrip answers the page's org and session callbacks while a
 * TmxStandIn serves the profiling host.
 */
package com.jalretia

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewOutcomeReceiver
import apptentive.com.android.feedback.Apptentive
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import standin.StandIns
import standin.TmxStandIn

/** The page's device features through their bridges: contacts, location, passkeys, profiling, feedback, FastLink. */
@RunWith(RobolectricTestRunner::class)
class DeviceFeaturesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The device's contacts provider with one contact (id 7), answering ContactService's queries for it. */
    private class Contacts(val name: Array<Any?>?, val emails: List<Array<Any?>>, val phones: List<Array<Any?>>) : ContentProvider() {
        // With no projection, the columns are _ID and HAS_PHONE_NUMBER, and the lookup row is id 7
        // with 1 when there are phones or 0 when there are none.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection ?: arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER)).apply {
                // The URI picks the rows: the name row for Data, email rows for Email, phone rows
                // for Phone, and the id row for any other URI.
                val rows = when (uri) {
                    ContactsContract.Data.CONTENT_URI -> listOfNotNull(name)
                    Email.CONTENT_URI -> emails
                    Phone.CONTENT_URI -> phones
                    else -> listOf(arrayOf<Any?>(7, if (phones.isEmpty()) 0 else 1))
                }
                // Rows are added only when there are no selection args or the last one is "7".
                // With a projection, each row gets 1 and 7 in front of it, so the given values
                // fill the columns from the third one on.
                if (args == null || args.last() == "7") rows.forEach { addRow(if (projection == null) it else arrayOf(1, 7, *it)) }
            }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        // Writes change nothing: inserts return null, and deletes and updates report 0 rows.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun pickContact(screen: MainScreen, contacts: Contacts) {
        // The provider is registered before selectContact, so the contact queries reach it.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts)
        screen.activity.selectContact()
        val picker = shadowOf(screen.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        // The picker's result points at contact 7, the only id this provider answers for.
        shadowOf(screen.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
    }

    @Test
    fun pickedContactGoesToThePageAsJson() {
        val screen = deviceScreen()
        // READ_CONTACTS is granted before the pick, so selectContact goes straight to the picker.
        shadowOf(app).grantPermissions(READ_CONTACTS)
        pickContact(screen, Contacts(arrayOf("Ana", "Diaz"), listOf(arrayOf("ana@example.com", Email.TYPE_WORK, null)),
            listOf(arrayOf("555-0100", Phone.TYPE_CUSTOM, "Boat"), arrayOf("555-0101", Phone.TYPE_MOBILE, null))))
        // The JSON holds the names, then phones, then emails. A custom type keeps its own label
        // (Boat), while standard types get their type name (Mobile, Work).
        assertEquals(listOf("contactSelected('{\"firstName\":\"Ana\",\"lastName\":\"Diaz\",\"phoneNumbers\":[{\"number\":\"555-0100\"," +
            "\"label\":\"Boat\"},{\"number\":\"555-0101\",\"label\":\"Mobile\"}],\"emailAddresses\":[{\"label\":\"Work\",\"value\":\"ana@example.com\"}]}');"),
            screen.scripts())
    }

    @Test
    fun contactsAreAskedForFirstAndAnEmptyContactStillAnswers() {
        val screen = deviceScreen()
        screen.activity.selectContact()
        // Without READ_CONTACTS, selectContact first requests it with code 103.
        assertEquals(103, shadowOf(screen.activity).lastRequestedPermission.requestCode)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen.activity).nextStartedActivityForResult.intent.action)
        shadowOf(app).grantPermissions(READ_CONTACTS)
        // The grant opens the contact picker, which the test then cancels before picking again.
        screen.activity.onRequestPermissionsResult(103, arrayOf(READ_CONTACTS), intArrayOf(PERMISSION_GRANTED))
        val picker = shadowOf(screen.activity).nextStartedActivityForResult.intent
        shadowOf(screen.activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        pickContact(screen, Contacts(null, emptyList(), emptyList()))
        // With no name row and no emails or phones, the page still gets an object holding two
        // empty arrays and no name fields.
        assertEquals(listOf("contactSelected('{\"phoneNumbers\":[],\"emailAddresses\":[]}');"), screen.scripts())
    }

    /** Google Play services' fused location, which Robolectric's device lacks: the last location its LocationManager knows. */
    private fun fusedLocation(screen: MainScreen, latitude: Double, longitude: Double) {
        val manager = app.getSystemService(LocationManager::class.java)
        // Both the proxy and the LocationManager return these coordinates from the fused provider.
        shadowOf(manager).setLastKnownLocation(LocationManager.FUSED_PROVIDER,
            Location(LocationManager.FUSED_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude })
        // The gps bridge's locationClient is replaced with a proxy, and any method other than
        // getLastLocation fails the check.
        ReflectionHelpers.setField(screen.page.getJavascriptInterface("gps"), "locationClient",
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
                check(method.name == "getLastLocation") { method.name }
                // The proxy answers with a task that has already completed.
                Tasks.forResult(manager.getLastKnownLocation(LocationManager.FUSED_PROVIDER))
            })
    }

    @Test
    fun locationGoesToThePageOnceAllowed() {
        // With no permissions passed, the start requests location with code 106.
        val screen = deviceScreen(*emptyArray())
        assertEquals(106, shadowOf(screen.activity).lastRequestedPermission.requestCode)
        // The location is set before the grant, because the grant is the step that sends it to the
        // page.
        fusedLocation(screen, 40.5, -74.25)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        screen.activity.onRequestPermissionsResult(106, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(listOf("setLocation(40.5, -74.25);"), screen.scripts())
        (screen.page.getJavascriptInterface("gps") as LocationService).getLocation()
        // A later getLocation sends the same coordinates again as a new script.
        assertEquals(listOf("setLocation(40.5, -74.25);"), screen.scripts())
    }

    @Test
    fun deniedLocationLeavesThePageAtZero() {
        val screen = deviceScreen(*emptyArray())
        fusedLocation(screen, 40.5, -74.25)
        // With both permissions denied, getLocation still answers, and it sends 0.0, 0.0.
        screen.activity.onRequestPermissionsResult(106, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        (screen.page.getJavascriptInterface("gps") as LocationService).getLocation()
        assertEquals(listOf("setLocation(0.0, 0.0);"), screen.scripts())
    }

    /** The page's side of "__webauthn_interface__", as MainActivity joins it; Robolectric's WebView has no message listeners. */
    private class Passkeys(val screen: MainScreen) {
        /**
         * Each reply is one JSON array: a status, then a payload or a message, then the request
         * type.
         */
        val replies = mutableListOf<JSONArray>()
        /**
         * The listener's coroutines run on the main dispatcher, and the tests idle the screen
         * before reading any reply that depends on them.
         */
        val listener = PasskeyWebListener(screen.activity, CoroutineScope(MainScope().coroutineContext), CredentialManagerHandler(screen.activity))
        /**
         * Only string messages are expected, so the other members throw and any other use fails
         * the test.
         */
        private val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { replies += JSONArray(message) }
            override fun postMessage(arrayBuffer: ByteArray) = throw UnsupportedOperationException()
            override fun executeJavaScript(script: String, callback: WebViewOutcomeReceiver<String, androidx.webkit.JavaScriptExecutionException>?) =
                throw UnsupportedOperationException()
        }

        init {
            // Robolectric's platform credential service answers nothing: this device has none, so the credentials
            // library takes the provider that the manifest names.
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        }

        /**
         * Messages are posted from MainScreen.BASE as the main frame, with the proxy that collects
         * the replies.
         */
        fun post(message: String) = listener.onPostMessage(screen.webView, WebMessageCompat(message), Uri.parse(MainScreen.BASE), true, proxy)
    }

    @Test
    fun passkeyIsCreatedThenUsedToSignIn() {
        val screen = deviceScreen()
        val passkeys = Passkeys(screen)
        // The user id in this create request comes back as the userHandle when signing in below.
        passkeys.post("""{"type":"create","request":{"rp":{"id":"banking.example","name":"Bank"},"user":{"id":"dXNlci0x","name":"kim",
            "displayName":"Kim"},"challenge":"Y2hhbGxlbmdlLTE","pubKeyCredParams":[{"type":"public-key","alg":-7}]}}""")
        screen.idle(0)
        // single() checks that exactly one reply arrived after idling.
        val created = passkeys.replies.single()
        assertEquals("success", created.getString(0))
        assertEquals("create", created.getString(2))
        // The rawId from creation is the credential allowed in the get request.
        val id = created.getJSONObject(1).getString("rawId")
        assertTrue(created.getJSONObject(1).getJSONObject("response").has("attestationObject"))

        passkeys.post("""{"type":"get","request":{"rpId":"banking.example","challenge":"Y2hhbGxlbmdlLTI","allowCredentials":[{"type":"public-key","id":"$id"}]}}""")
        screen.idle(0)
        val signedIn = passkeys.replies.last()
        assertEquals(listOf("success", id, "get"), listOf(signedIn.getString(0), signedIn.getJSONObject(1).getString("rawId"), signedIn.getString(2)))
        assertEquals("dXNlci0x", signedIn.getJSONObject(1).getJSONObject("response").getString("userHandle"))
    }

    @Test
    fun passkeyRequestsAreRefusedWhileOneIsPendingOrWithoutAPasskey() {
        val screen = deviceScreen()
        val passkeys = Passkeys(screen)
        val get = """{"type":"get","request":{"rpId":"nowhere.example","challenge":"Y2hhbGxlbmdlLTM"}}"""
        passkeys.post(get)
        // A second post before idling is refused at once, so the only reply so far is the pending
        // error.
        passkeys.post(get)
        assertEquals("""["error","A request is already pending.","get"]""", passkeys.replies.single().toString())
        screen.idle(0)
        // After idling, the first request fails because no passkey exists for that relying party.
        assertEquals("""["error","no passkey for nowhere.example on this device","get"]""", passkeys.replies.last().toString())
    }

    private fun tmxRoundTrip(orgId: String, sessionId: String): TmxStandIn {
        val tmx = TmxStandIn()
        // The profiling host is served before the screen is built.
        StandIns.serve("h-sdk.online-metrix.net", tmx)
        val screen = deviceScreen()
        screen.pageFinished()
        // Reading scripts() after pageFinished clears what the page load sent, and then the
        // get_tmx_org_id(); callback is answered with orgId.
        screen.scripts()
        // Callback results arrive as JavaScript values, so the tests pass orgId and sessionId as
        // quoted JSON strings.
        screen.callbacks.getValue("get_tmx_org_id();")!!.onReceiveValue(orgId)
        (screen.page.getJavascriptInterface("tmx") as DalsaLioService).doTMXProfile()
        // doTMXProfile asks the page for its session id before any profile is sent.
        assertTrue("get_tmx_session_id()" in screen.scripts())
        screen.callbacks.getValue("get_tmx_session_id()")!!.onReceiveValue(sessionId)
        // Profiles reach tmx asynchronously, so the helper waits until the first one has arrived.
        awaitUntil { tmx.profiles.isNotEmpty() }
        return tmx
    }

    @Test
    fun deviceIsProfiledForThePagesOrgAndSession() {
        val tmx = tmxRoundTrip("\"org-42\"", "\"sess-9\"")
        // The profile is filed under org/session, and its device section carries the app's
        // package.
        assertEquals("org.sacu.mobile", tmx.profiles["org-42/sess-9"]!!.getJSONObject("device").getString("package"))
    }

    @Test
    fun pageWithoutAnOrgIdIsProfiledUnderTheDefaultOrg() {
        // An empty org id falls back to TMX_ORG_ID, which gives the single key TMX_ORG_ID/sess-10.
        assertEquals(setOf("TMX_ORG_ID/sess-10"), tmxRoundTrip("\"\"", "\"sess-10\"").profiles.keys)
    }

    @Test
    fun feedbackEventsAndTheUserReachApptentive() {
        val screen = deviceScreen()
        val feedback = screen.page.getJavascriptInterface("apptentive") as ApptentiveService
        // Apptentive's static events and personData maps are read once by reflection, and the
        // later calls show up in these same map objects.
        val events = ReflectionHelpers.getStaticField<Map<String, Int>>(Apptentive::class.java, "events")
        val person = ReflectionHelpers.getStaticField<Map<String, String>>(Apptentive::class.java, "personData")
        // The count may already be nonzero, so the check is relative: before + 1.
        val before = events["PAY_BILL"] ?: 0
        feedback.logApptentiveEvent("PAY_BILL")
        assertEquals(before + 1, events["PAY_BILL"])
        feedback.updateApptentiveWithUserId("kim7")
        assertEquals("kim7", person["LuminUserID"])
        // setUserId on the activity writes the same LuminUserID field as the page's bridge.
        screen.activity.setUserId("lee8")
        assertEquals("lee8", person["LuminUserID"])
    }

    @Test
    fun feedbackEventBeforeRegistrationIsAnError() {
        val screen = deviceScreen()
        // With configuration set to null, logging an event must produce a log line ending in
        // engage: Error.
        ReflectionHelpers.setStaticField(Apptentive::class.java, "configuration", null)
        (screen.page.getJavascriptInterface("apptentive") as ApptentiveService).logApptentiveEvent("PAY_BILL")
        assertTrue(Log.getBuffer().last().message.endsWith("engage: Error"))
    }

    @Test
    fun fastLinkMessagesReachThePageOrTheBrowser() {
        val screen = deviceScreen()
        val fastLink = screen.page.getJavascriptInterface("YWebViewHandler") as FastLinkHandler
        fastLink.postMessage("""{"type":"POST_MESSAGE","data":{"action":"exit","note":"it's done"}}""")
        // The data of a POST_MESSAGE reaches the page as a single-quoted string, with its
        // apostrophe escaped as \'.
        assertEquals(listOf("""publishYodleeEvent('{"action":"exit","note":"it\'s done"}');"""), screen.scripts())
        // OPEN_EXTERNAL_URL opens the data's url in an ACTION_VIEW intent.
        fastLink.postMessage("""{"type":"OPEN_EXTERNAL_URL","data":{"url":"https://partner.example/help"}}""")
        val browser = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://partner.example/help", browser.dataString)
    }

    @Test
    fun fastLinkMessageWithoutDataIsDropped() {
        val screen = deviceScreen()
        (screen.page.getJavascriptInterface("YWebViewHandler") as FastLinkHandler).postMessage("""{"type":"OPEN_EXTERNAL_URL"}""")
        // A message without data starts no activity and sends no script.
        assertEquals(null, shadowOf(screen.activity).nextStartedActivity)
        assertEquals(emptyList<String>(), screen.scripts())
    }
}
