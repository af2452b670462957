/*
 * Drives a check capture from the page's "rdc" bridge through the MiSnap workflow activity and
 * back to the page. checkImageCapture starts an activity for result whose intent carries JSON job
 * settings. The test builds that activity from the intent and feeds it camera callbacks through
 * the shadow camera. It then hands the activity's result back to MainScreen and inspects the
 * scripts MainScreen queues for the page. One test covers a successful back capture; the other
 * covers a device whose camera cannot start.
 */
package com.lanlazo.misnap

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.Camera
import android.util.Base64
import com.jalretia.CheckImageCaptureService
import com.jalretia.MainScreen
import com.lanlazo.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MiSnapWorkflowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val screen = MainScreen()
    // The bridge reads rdc_capture once, into captureMode: any value but alvetec, urban-ft or contours-ai takes MiSnap.
    private val rdc = (screen.page.getJavascriptInterface("rdc") as CheckImageCaptureService).also { ReflectionHelpers.setField(it, "captureMode", "misnap") }

    @Test
    fun theBackPhotoReachesThePage() {
        // The device: camera granted, one back camera that reports its picture format and JPEG quality.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Without this feature the workflow cannot start its camera, which is the case the second
        // test relies on.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        // Picture format and JPEG quality are set on camera 0 before the workflow runs, and the
        // camera is released before the workflow opens it.
        Camera.open(0).apply { parameters.pictureFormat = ImageFormat.JPEG; parameters.jpegQuality = 90; release() }

        rdc.checkImageCapture("back")
        val started = shadowOf(screen.activity).nextStartedActivityForResult
        // The "back" side becomes the document type CheckBack in the job settings.
        assertEquals("CheckBack", JSONObject(started.intent.getStringExtra("misnap.lanlazo.com.JobSettings")!!).getString("MiSnapDocumentType"))
        val misnap = Robolectric.buildActivity(MiSnapWorkflowActivity_UX2::class.java, started.intent).setup().get()
        // The android Camera sits two fields deep: the activity's "camera" field holds an object
        // whose own "camera" field is the device.
        val camera: Camera = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(misnap, "camera"), "camera")
        val device = shadowOf(camera)
        // A 640x480 YUV 4:2:0 buffer: 307200 luma bytes plus half as many chroma bytes, 460800 in
        // all. Luma ramps with the column (i % 640 / 3 gives 0 to 213), and 128 is neutral chroma.
        val frame = ByteArray(640 * 480 * 3 / 2) { i -> if (i < 640 * 480) (i % 640 / 3).toByte() else 128.toByte() }
        // Frames before focus are not taken; the first after it is.
        device.invokePreviewCallback(frame)
        // No result intent after a frame that arrives before focus, so that frame was not taken.
        assertNull(shadowOf(misnap).resultIntent)
        device.invokeAutoFocusCallback(true, camera)
        device.invokePreviewCallback(frame)
        assertEquals(Activity.RESULT_OK, shadowOf(misnap).resultCode)

        // Handing the workflow's code and intent to MainScreen stands for the system returning the
        // result.
        shadowOf(screen.activity).receiveResult(started.intent, shadowOf(misnap).resultCode, shadowOf(misnap).resultIntent)
        // Exactly one script must have been queued, or single() throws.
        val script = screen.scripts().single()
        // The regex captures the Base64 argument of setBackImageFromNativeApp, and flags 0 is
        // Base64.DEFAULT.
        val picture = Base64.decode(Regex("^setBackImageFromNativeApp\\('([^']+)'\\);$").find(script)!!.groupValues[1], 0)
        val bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.size)
        // The decoded picture keeps the preview frame's 640x480 size.
        assertEquals(640, bitmap.width)
        assertEquals(480, bitmap.height)
    }

    @Test
    fun aCameraThatCannotStartCancelsWithItsReasonAndNoImage() {
        // Camera granted, but the device has no camera hardware.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Unlike the first test, no camera feature or camera info is set, so the workflow cancels
        // during setup.
        rdc.checkImageCapture("front")
        val started = shadowOf(screen.activity).nextStartedActivityForResult
        val misnap = Robolectric.buildActivity(MiSnapWorkflowActivity_UX2::class.java, started.intent).setup().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(misnap).resultCode)

        shadowOf(screen.activity).receiveResult(started.intent, shadowOf(misnap).resultCode, shadowOf(misnap).resultIntent)
        // showedToast matches any toast shown, while getTextOfLatestToast reads only the last one,
        // so "Operation canceled" must come before the reason.
        assertTrue(ShadowToast.showedToast("Operation canceled"))
        assertEquals("Shutdown reason: CameraNotSufficient", ShadowToast.getTextOfLatestToast())
        // A canceled capture must queue no image script for either side.
        assertFalse(screen.scripts().any { it.contains("ImageFromNativeApp") })
    }
}
