/*
 * Tests how the app saves, downloads and hands files to the page, and how it answers the page's
 * camera, microphone and file-chooser requests. Each test builds a MainScreen through deviceScreen
 * with the runtime permissions it needs, calls the activity, WebView or WebChromeClient entry
 * point directly, and then reads what Robolectric's shadows recorded: started intents,
 * DownloadManager requests, broadcasts, toasts and the scripts run in the page. Permission flows
 * are done in two steps: the test checks the request code the activity asked with, then feeds a
 * result with that same code into onRequestPermissionsResult.
 */
package com.jalretia

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.jalretia.MainScreen.Companion.BASE
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.sacu.mobile.R

/** The page's files (saved, downloaded, statements) and its media requests (camera, microphone, file chooser). */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the current
     * Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun savedFileIsWrittenAndOpenedThroughTheFileProvider() {
        val screen = deviceScreen()
        // Registers the FileProvider with Robolectric so the content URI in the started intent can
        // be opened at the end of the test.
        Robolectric.setupContentProvider(GenericFileProvider::class.java)
        val pdf = "%PDF-1.4 May statement".toByteArray()
        // The name holds a colon, quotes, a slash and a question mark; the check below shows the
        // colon, both quotes and the slash each turned into a dash, and a dash plus digits placed
        // before the .pdf extension.
        screen.activity.saveAndOpenFile("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.DEFAULT), "application/pdf",
            "May: \"statement\"/2024?.pdf")
        val open = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Equality, not a bit test: the viewer intent must carry the read grant and no other flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, open.flags)
        assertEquals("org.sacu.mobile.GenericFileProvider", open.data!!.authority)
        assertTrue(open.data!!.lastPathSegment, open.data!!.lastPathSegment!!.matches(Regex("May- -statement--2024-\\d+\\.pdf")))
        // Reading through the provider must give back the bytes that went in, so the base64 body
        // of the data URL is decoded before it is written.
        assertArrayEquals(pdf, app.contentResolver.openInputStream(open.data!!)!!.readBytes())
    }

    @Test
    fun downloadIsQueuedWithTheSessionAndItsCompletionReachesThePage() {
        val screen = deviceScreen()
        // The cookie set here for BASE is expected below as a header on the DownloadManager
        // request.
        CookieManager.getInstance().setCookie(BASE, "session=abc")
        // A filename in Content-Disposition and an openfile=true query mark this download as one
        // to open: it goes under view_download with that filename and is stored as true.
        screen.webView.onDownloadStart("$BASE/documents/tax.pdf?openfile=true", "UA/1", "attachment; filename=\"tax-2024.pdf\"", "application/pdf", 10)
        // No Content-Disposition and no openfile flag: the name comes from the URL path, the file
        // goes to Download and the entry is false.
        screen.webView.onDownloadStart("$BASE/documents/rates.pdf", "UA/1", "", "application/pdf", 10)
        // Sorting the ids assumes DownloadManager hands out ascending ids in enqueue order, so the
        // first id belongs to the first download.
        val (open, keep) = screen.activity.downloadRequests.keys.map { it as Long }.sorted()
        // downloadRequests maps each download id to whether the file is opened when it completes.
        assertEquals(mapOf(open to true, keep to false), screen.activity.downloadRequests)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(open))
        assertTrue(request.requestHeaders.toString(), request.requestHeaders.containsAll(listOf(android.util.Pair("cookie", "session=abc"),
            android.util.Pair("User-Agent", "UA/1"))))
        assertTrue(request.destination.path!!.endsWith("/view_download/tax-2024.pdf"))

        assertTrue(shadowOf(downloads.getRequest(keep)).destination.path!!.endsWith("/Download/rates.pdf"))
        // Only the kept download completes, and a second broadcast carries id 99, which the app
        // never enqueued.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, keep))
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L))
        // Exactly one clearSpinner() across both broadcasts shows that the unknown id adds no
        // script.
        assertEquals(listOf("clearSpinner()"), screen.scripts())
        assertEquals(app.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun statementImageIsHandedToThePage() {
        val screen = deviceScreen()
        // A URL on the statement-image path is not downloaded at all.
        screen.webView.onDownloadStart("$BASE/payveris/get-statement-image/42", "UA/1", "", "application/pdf", 10)
        // The URL goes to the page's getPdf as a JSON string, which is why every slash appears as
        // \/.
        assertEquals(listOf("getPdf(\"https:\\/\\/banking.example\\/payveris\\/get-statement-image\\/42\");"), screen.scripts())
        // No DownloadManager request is made for it.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    /**
     * A fake page request that records the last list passed to grant; deny does nothing, so
     * granted stays null when nothing is granted.
     */
    private class Request(vararg val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        override fun getOrigin() = Uri.parse(BASE)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() {}
    }

    @Test
    fun pageCameraIsGrantedOnceAllowedAndItsMicrophoneAtOnce() {
        // Only the microphone is allowed here, so location, the default, is not.
        val screen = deviceScreen(RECORD_AUDIO)
        val request = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        screen.page.webChromeClient.onPermissionRequest(request)
        // The microphone, already allowed, is granted at once, without waiting for the camera.
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), request.granted)
        // The camera is not yet allowed, so the activity asks for it with code 104; the result
        // below must come back with that code.
        assertEquals(104, shadowOf(screen.activity).lastRequestedPermission.requestCode)
        // The app's permission state is set to granted as well, as it would be on a device after
        // the user allows.
        shadowOf(app).grantPermissions(CAMERA)
        screen.activity.onRequestPermissionsResult(104, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        // grant is called a second time, this time with only the camera, so granted is
        // overwritten.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), request.granted)
    }

    @Test
    fun pageCameraAndMicrophoneBothAllowedAreGrantedTogether() {
        val screen = deviceScreen(CAMERA, RECORD_AUDIO)
        val request = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        screen.page.webChromeClient.onPermissionRequest(request)
        // With both already allowed, a single grant carries both resources in the order the page
        // asked for them.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), request.granted)
    }

    @Test
    fun deniedMicrophoneLeavesThePageRequestUngranted() {
        // The default deviceScreen allows only location, so the microphone must be asked for.
        val screen = deviceScreen()
        val request = Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        screen.page.webChromeClient.onPermissionRequest(request)
        assertEquals(105, shadowOf(screen.activity).lastRequestedPermission.requestCode)
        screen.activity.onRequestPermissionsResult(105, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_DENIED))
        // After a denial grant is never called.
        assertNull(request.granted)
    }

    /**
     * Fake chooser parameters whose createIntent gives a GET_CONTENT intent typed with the
     * accepted types joined by commas.
     */
    private class Params(vararg val types: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(types.joinToString(","))
    }

    @Test
    fun fileChooserHandsThePhotoTakenToThePage() {
        val screen = deviceScreen(CAMERA)
        // Registers an app that handles IMAGE_CAPTURE, so the chooser can offer a camera intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } })
        var chosen: Array<Uri>? = null
        // Returning true tells the WebView that the app has taken the callback and will answer it.
        assertTrue(screen.page.webChromeClient.onShowFileChooser(screen.webView, ValueCallback { chosen = it }, Params("image/*")))
        val chooser = shadowOf(screen.activity).nextStartedActivityForResult.intent
        // The camera is offered as the chooser's only initial intent, and its EXTRA_OUTPUT is
        // where the photo will be written.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // A RESULT_OK with no data intent means the photo was taken, so the callback receives the
        // camera's output URI.
        shadowOf(screen.activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), chosen)
    }

    @Test
    fun withoutTheCameraTheChooserOffersTheGalleryAndACancelAnswersNothing() {
        val screen = deviceScreen()
        // Starts as an empty, non-null array so the final assertNull proves the callback was
        // called with null.
        var chosen: Array<Uri>? = arrayOf()
        screen.page.webChromeClient.onShowFileChooser(screen.webView, ValueCallback { chosen = it }, Params("image/png"))
        // The camera is not allowed, so the chooser waits for the camera permission request with
        // code 102.
        assertEquals(102, shadowOf(screen.activity).lastRequestedPermission.requestCode)
        // Takes whatever was started for a result before the permission answer, so the next read
        // returns the chooser opened after the denial.
        shadowOf(screen.activity).nextStartedActivityForResult
        screen.activity.onRequestPermissionsResult(102, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        val chooser = shadowOf(screen.activity).nextStartedActivityForResult.intent
        // After the denial the chooser offers no camera intent, only the page's content intent.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        shadowOf(screen.activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
    }
}
