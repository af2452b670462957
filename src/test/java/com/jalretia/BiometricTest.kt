/*
 * Tests key enrolment and use through the page's bridges on a device that reports biometrics.
 * screen installs KeyStoreStandIn, grants location and enables biometrics before creating
 * MainScreen. The tests then call bridge methods and read screen.scripts(), the scripts sent to
 * the page since the last read. Enrolment scripts carry an escaped PEM that publicKey turns back
 * into an RSA key, so signatures and key equality can be checked. fingerAccepted completes the
 * pending prompt with the app's own Signature, and that is what lets the login script be signed.
 */
package com.jalretia

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import financial.atomic.KeyStoreStandIn
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The keys the page enrolls (biometric login, push sign-in approval, the widget's sign-in) on a device with biometrics. */
@RunWith(RobolectricTestRunner::class)
class BiometricTest {
    /**
     * The getter is read on each use, so it always returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Location was allowed before, so the start asks for no permission (Android asks for one set at a time). */
    private fun screen(): MainScreen {
        KeyStoreStandIn.install()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Biometrics are reported as available before MainScreen is created.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        return MainScreen()
    }

    /** The PEM in an enrolment script, as the page's JavaScript string reads it. */
    private fun publicKey(script: String) = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder()
        .decode(Regex("-----BEGIN PUBLIC KEY-----\\\\n(.*)-----END").find(script)!!.groupValues[1].replace("\\n", ""))))

    /** The prompt's success as a device reports it, with the CryptoObject that the app authenticated with (Robolectric's has none). */
    private fun fingerAccepted(bio: BiometricAuth) {
        // This takes the prompt session opened by the authenticate call and clears it, so its
        // callback can be invoked directly.
        val session = ReflectionHelpers.callStaticMethod<Any>(ShadowBiometricPrompt::class.java, "requireAndClearCurrentSession")
        // The app's own signature field is wrapped, so the success carries the object that the
        // login signs with.
        val crypto = BiometricPrompt.CryptoObject(ReflectionHelpers.getField<Signature>(bio, "signature"))
        // AuthenticationResult is built by reflection, from the CryptoObject and an int argument
        // of 0.
        ReflectionHelpers.getField<BiometricPrompt.AuthenticationCallback>(session, "callback").onAuthenticationSucceeded(
            ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto), ClassParameter.from(Int::class.javaPrimitiveType, 0)))
    }

    @Test
    fun biometricLoginSignsTheSavedTokenWithTheEnrolledKey() {
        val screen = screen()
        val bio = screen.page.getJavascriptInterface("bioAuth") as BiometricAuth
        // The same device id appears in both the enrolment and the login scripts.
        val deviceId = MainActivity.getOrCreateDeviceId(app)
        bio.biometricGetPublicKey()
        val enrol = screen.scripts().single()
        // The enrolment script must hold the device id and a PEM whose newlines are escaped as \n
        // inside a JavaScript string.
        assertTrue(enrol, enrol.startsWith("biometricsEnroll('$deviceId', '-----BEGIN PUBLIC KEY-----\\n"))
        bio.biometricSaveAuthToken("token-7")
        bio.biometricAuthenticate()
        // This runs before fingerAccepted, so the prompt session is open when it is read.
        screen.idle(0)
        fingerAccepted(bio)
        // The login script passes a JSON text together with a Base64 signature of exactly that
        // text.
        val (json, signature) = Regex("biometricsLogin\\('(.*)', '(.*)'\\);").find(screen.scripts().single())!!.destructured
        assertEquals(deviceId, JSONObject(json).getString("deviceId"))
        assertEquals("token-7", JSONObject(json).getString("authToken"))
        // The SHA256withRSA check over the JSON bytes uses the public key from the enrolment
        // script, which ties the login to the enrolled key.
        assertTrue(Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey(enrol)); update(json.toByteArray()); verify(Base64.getDecoder().decode(signature)) })

        // After the key is unenrolled, a fingerprint authenticate sends only cancelBiometricsAuth.
        bio.fingerprintUnenroll()
        assertEquals(listOf("biometricsUnenroll('$deviceId');"), screen.scripts())
        bio.fingerprintAuthenticate()
        assertEquals(listOf("cancelBiometricsAuth()"), screen.scripts())
    }

    @Test
    fun biometricErrorCancelsTheLoginAndLockoutTellsThePage() {
        val screen = screen()
        // The test enrols and saves the token through the fingerprint methods, then authenticates
        // through the biometric one.
        val bio = screen.page.getJavascriptInterface("fpAuth") as BiometricAuth
        bio.fingerprintGetPublicKey()
        bio.fingerprintSaveAuthToken("token-8")
        bio.biometricAuthenticate()
        // This drains the enrolment script, so the next read holds only what the error produced.
        screen.scripts()
        // A lockout gives two scripts: one cancels the login, and one tells the page that
        // enrolment ends because of the lockout.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        assertEquals(listOf("cancelBiometricsAuth()", "cancelBiometricsEnrollmentDueToLockout('${MainActivity.getOrCreateDeviceId(app)}')"),
            screen.scripts())
    }

    @Test
    fun pushAuthKeyIsEnrolledOnceNotificationsAreAllowed() {
        val screen = screen()
        // Without the notification permission, the key getter returns an empty string and requests
        // the permission with code 107.
        assertEquals("", screen.activity.pushAuthGetPublicKey())
        assertEquals(107, shadowOf(screen.activity).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Delivering the grant sends the pushAuthEnroll script.
        screen.activity.onRequestPermissionsResult(107, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_GRANTED))
        val enrol = screen.scripts().single()
        assertTrue(enrol, enrol.startsWith("pushAuthEnroll('-----BEGIN PUBLIC KEY-----\\n"))
        // The getter's PEM has real newlines. Escaping them as \n lets publicKey parse it the same
        // way as the script, and the two keys must be equal.
        assertEquals(publicKey(enrol), publicKey(screen.activity.pushAuthGetPublicKey().replace("\n", "\\n")))
    }

    @Test
    fun deniedNotificationsStillEnrolTheKeyAndThePageAsksOnlyForNotifications() {
        val screen = screen()
        // promptForPermission does not request CAMERA, so the page can ask only for notifications
        // through it.
        screen.activity.promptForPermission(CAMERA)
        assertNull(shadowOf(screen.activity).lastRequestedPermission)
        screen.activity.promptForPermission(POST_NOTIFICATIONS)
        assertEquals(107, shadowOf(screen.activity).lastRequestedPermission.requestCode)
        // A denial still enrols the push key.
        screen.activity.onRequestPermissionsResult(107, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_DENIED))
        assertTrue(screen.scripts().single().startsWith("pushAuthEnroll('-----BEGIN PUBLIC KEY-----\\n"))
        // Exactly one POST_NOTIFICATIONS request is counted.
        assertEquals(1, BankingApplication.getCount(POST_NOTIFICATIONS))
    }

    @Test
    fun widgetSignInKeyIsEnrolledAndItsTokenKeptEncrypted() {
        val screen = screen()
        val widget = screen.page.getJavascriptInterface("widget") as WidgetAuthService
        widget.getPublicKey()
        val enrol = screen.scripts().single()
        assertTrue(enrol, enrol.startsWith("widgetAuthEnroll('${MainActivity.getOrCreateDeviceId(app)}', '-----BEGIN PUBLIC KEY-----\\n"))
        widget.saveAuthToken("widget-token-3")
        // Saving the token broadcasts the AUTHENTICATED action.
        assertEquals("org.sacu.mobile.AUTHENTICATED", shadowOf(app).broadcastIntents.last().action)
        // The token is read back through CryptoHelper under the WidgetAuthToken names for the
        // token, its key and its IV, and it must match the saved value.
        assertEquals("widget-token-3", CryptoHelper().getAuthToken2(app, "WidgetAuthToken", "WidgetAuthTokenKey", "WidgetAuthTokenIv"))
    }
}
