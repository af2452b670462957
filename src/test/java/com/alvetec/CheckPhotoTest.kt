/*
 * Drives the check capture end to end under Robolectric. A test calls the page's bridge object as
 * the page's script would, then does by hand what the system would: it passes on the started
 * activities, creates the preview surface, draws the screen, taps, and hands over focus, preview
 * frames and JPEGs drawn by photo. openCamera consumes the activity the bridge started, so it must
 * follow checkImageCapture, and the permission grant when one is asked. toPage returns the
 * camera's result to the main screen, so each test checks what the page finally gets.
 */
package com.alvetec

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Camera
import android.util.Base64
import android.view.MotionEvent
import android.view.SurfaceView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ToggleButton
import com.alvetec.activities.CameraActivity
import com.alvetec.activities.CameraInstructionActivity
import com.jalretia.CheckImageCaptureService
import com.jalretia.MainScreen
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.sacu.mobile.R

/** The page's "rdc" bridge with rdc_capture "alvetec": the older capture screens (com.alvetec.activities). */
@RunWith(RobolectricTestRunner::class)
class CheckPhotoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val screen = MainScreen()
    /**
     * The object the page reaches under the name "rdc", cast so the tests can call it directly.
     */
    private val rdc = screen.page.getJavascriptInterface("rdc") as CheckImageCaptureService

    /**
     * Runs for each test's instance: one back-facing camera is registered and camera permission is
     * granted, so capture starts without asking unless a test denies it first.
     */
    init {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Polls done up to 1000 times, sleeping 20 ms and idling the screen with 100 each round. On
     * timeout, the message of the latest alert dialog, or null, is appended so the failure shows
     * what the app reported.
     */
    private fun until(what: String, done: () -> Boolean) {
        for (i in 0 until 1000) {
            if (done()) return
            Thread.sleep(20)
            screen.idle(100)
        }
        throw AssertionError("timed out: $what " + (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).message })
    }

    /** What the camera sees: a white check in the crop frame on a dark desk, with the ink of the side ("front": MICR line and text, "back": endorsement), or the desk alone. */
    private fun photo(camera: CameraActivity, side: String?, width: Int = 1600, height: Int = width * camera.viewBounds.height() / camera.viewBounds.width()): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(40, 40, 40))
        val crop = camera.normalizedCrop
        // The paper sits just inside the crop frame. Left and top are scaled up by 4%, right down
        // by 4% and bottom down by 3%, so a crop left of 0.1 at width 1600 draws from 166.4
        // instead of 160.
        val l = crop.left * width * 1.04f; val t = crop.top * height * 1.04f; val r = crop.right * width * 0.96f; val b = crop.bottom * height * 0.97f
        val w = r - l; val h = b - t
        val paint = Paint().apply { color = Color.WHITE }
        // A null side leaves only the dark desk, with no paper at all.
        if (side != null) canvas.drawRect(l, t, r, b, paint)
        paint.color = Color.BLACK
        if (side == "front") {
            // Twenty bars, each 1.8% of the width, start every 3% from 10% across, in a band 8 to
            // 12% of the height above the bottom. Four thin text lines run from 8% to 60% across.
            for (i in 0 until 20) canvas.drawRect(l + w * (0.1f + i * 0.03f), b - h * 0.12f, l + w * (0.118f + i * 0.03f), b - h * 0.08f, paint)
            for (k in 0 until 4) canvas.drawRect(l + w * 0.08f, t + h * (0.15f + k * 0.15f), l + w * 0.6f, t + h * (0.16f + k * 0.15f), paint)
        } else if (side == "back") {
            // Three short strokes sit in the right 5 to 20% of the paper, at 20%, 40% and 60%
            // down.
            for (k in 0 until 3) canvas.drawRect(r - w * 0.2f, t + h * (0.2f + k * 0.2f), r - w * 0.05f, t + h * (0.21f + k * 0.2f), paint)
        }
        return bitmap
    }

    /** CameraActivity as the bridge started it, past its instructions, with the device's camera running and the overlay up. */
    private fun openCamera(title: String): Pair<Intent, CameraActivity> {
        // Takes, and so removes, the main screen's next started-for-result intent. That intent is
        // later the request that toPage answers.
        val started = shadowOf(screen.activity).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(CameraActivity::class.java, started.intent).setup().get()
        // CameraActivity starts its instruction screen first. Continue is clicked, and its result
        // code goes back to the camera as that request's answer.
        val shown = shadowOf(camera).nextStartedActivityForResult
        val instructions = Robolectric.buildActivity(CameraInstructionActivity::class.java, shown.intent).setup().get()
        assertEquals(title, instructions.title)
        instructions.findViewById<Button>(R.id.buttonContinue).performClick()
        shadowOf(camera).receiveResult(shown.intent, shadowOf(instructions).resultCode, null)
        // The device creates the preview's surface.
        val preview = camera.findViewById<SurfaceView>(R.id.cameraPreview)
        // The fake holder does not create the surface by itself, so each registered callback is
        // told here.
        shadowOf(preview).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(preview.holder) }
        // The overlay exists only once the camera is running, so ?. guards the wait until it is
        // laid out.
        until("overlay") { camera.cameraOverlay?.isLaidOut == true }
        assertEquals(title, camera.findViewById<TextView>(R.id.textLabel).text)
        return Pair(started.intent, camera)
    }

    // The display draws the screen, which runs the overlay and its animations (Robolectric draws no views).
    private fun draw(camera: CameraActivity) {
        camera.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        // Runs the main-thread work that drawing posted.
        screen.idle(0)
    }

    /**
     * Reads by reflection the private field "camera" of the preview view: the Camera it opened.
     */
    private fun device(camera: CameraActivity): Camera = ReflectionHelpers.getField(camera.findViewById(R.id.cameraPreview), "camera")

    /** The camera focuses and hands over its JPEG (Robolectric's camera takes no picture); waits for the processing. */
    private fun takePicture(camera: CameraActivity, photo: Bitmap?) {
        val device = device(camera)
        // Reports a successful focus to the camera's callback. The app then asks for the picture.
        shadowOf(device).invokeAutoFocusCallback(true, device)
        // A null photo becomes an empty byte array, a JPEG that does not decode. Otherwise the
        // photo is compressed at quality 95.
        val jpeg = if (photo == null) ByteArray(0) else ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        // The bytes go straight to the Camera's mJpegCallback field, as if the device had shot
        // them.
        ReflectionHelpers.getField<Camera.PictureCallback>(device, "mJpegCallback").onPictureTaken(jpeg, device)
        // An enabled Reject button marks the end of processing, for a good photo, a failed
        // analysis and an undecodable one alike.
        until("processed") { camera.findViewById<ImageButton>(R.id.buttonReject).isEnabled }
    }

    private fun tapAndShoot(camera: CameraActivity, photo: Bitmap?) {
        draw(camera)
        // A down then an up at the overlay's centre makes one tap. The earlier draw is needed so
        // the overlay has run before the touch.
        val x = camera.cameraOverlay.width / 2f; val y = camera.cameraOverlay.height / 2f
        camera.cameraOverlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        camera.cameraOverlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        takePicture(camera, photo)
    }

    /** Hands the screen's result to MainActivity; returns the images in the script that reaches the page. */
    private fun toPage(capture: Pair<Intent, CameraActivity>, call: String): List<Bitmap> {
        // The camera's result code and intent go back to the main activity as the answer to the
        // intent that started the camera.
        shadowOf(screen.activity).receiveResult(capture.first, shadowOf(capture.second).resultCode, shadowOf(capture.second).resultIntent)
        until("$call in the page") { screen.page.lastEvaluatedJavascript?.startsWith("$call(") == true }
        // Each single-quoted argument is decoded from Base64 (flags 0) and then as a bitmap, in
        // order. So a script like setFrontImageFromNativeApp('a', 'b') yields two bitmaps, taken
        // as colour then grey.
        return Regex("'([^']*)'").findAll(screen.page.lastEvaluatedJavascript).map { Base64.decode(it.groupValues[1], 0).let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) } }.toList()
    }

    @Test
    fun frontAndBackPhotosReachThePage() {
        // Not granted yet: the app asks, the user grants.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        rdc.checkImageCapture("front")
        val asked = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The grant is delivered by hand: the code from the request and a granted result for each
        // permission asked.
        screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val front = openCamera("Front of check")
        tapAndShoot(front.second, photo(front.second, "front"))
        front.second.findViewById<ImageButton>(R.id.buttonAccept).performClick()
        val (frontColor, frontGrey) = toPage(front, "setFrontImageFromNativeApp")
        assertEquals(frontColor.width, frontGrey.width)
        assertEquals(frontColor.height, frontGrey.height)
        // The cropped check must be more than twice as wide as it is tall.
        assertTrue(frontColor.width > 2 * frontColor.height)

        rdc.checkImageCapture("back")
        val back = openCamera("Back of check")
        tapAndShoot(back.second, photo(back.second, "back"))
        back.second.findViewById<ImageButton>(R.id.buttonAccept).performClick()
        val (backColor, backGrey) = toPage(back, "setBackImageFromNativeApp")
        // The back is scaled to the front.
        assertEquals(frontColor.width, backColor.width)
        assertEquals(backColor.width, backGrey.width)
    }

    @Test
    fun deviceInfoNamesTheAppAndTheDeviceThePageKnows() {
        // The device id script reaches the page only once the page has finished, so exactly one
        // such script is expected.
        screen.pageFinished()
        val session = screen.scripts().single { it.startsWith("sessionStorage.setItem('deviceId'") }
        val info = JSONObject(rdc.getDeviceInfo())
        assertEquals("org.sacu.mobile", info.getString("applicationId"))
        // The id the page stores in sessionStorage must be the one getDeviceInfo reports.
        assertTrue(session, session.startsWith("sessionStorage.setItem('deviceId', '" + info.getString("deviceId") + "');"))
    }

    @Test
    fun analysisErrorsAreShownByNameAndARetakeIsAccepted() {
        rdc.checkImageCapture("front")
        val front = openCamera("Front of check")
        // The desk alone must give the crop error. The back drawn in the front capture must give
        // the MICR error. Each dialog shows the named error on its own line and ends, after a
        // blank line, with the retake prompt.
        for ((side, message) in listOf(null to R.string.CropErrorv8, "back" to R.string.FrontMICRLocatev8)) {
            tapAndShoot(front.second, photo(front.second, side))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val shown = shadowOf(dialog).message.toString()
            assertTrue(shown, shown.contains(app.getString(message) + "\n") && shown.endsWith("\n\n" + app.getString(R.string.take_new_photov8)))
            // While the error shows, the photo cannot be accepted.
            assertFalse(front.second.findViewById<ImageButton>(R.id.buttonAccept).isEnabled)
            // OK takes the user back to the live camera.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        tapAndShoot(front.second, photo(front.second, "front"))
        front.second.findViewById<ImageButton>(R.id.buttonAccept).performClick()
        // The retake after two errors still delivers both images.
        assertEquals(2, toPage(front, "setFrontImageFromNativeApp").size)
    }

    @Test
    fun aPhotoThatDoesNotDecodeCanBeRejectedAndRetaken() {
        rdc.checkImageCapture("front")
        val front = openCamera("Front of check")
        tapAndShoot(front.second, null)
        // A latest dialog exists but none is left showing: an undecodable JPEG raises no alert.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Reject returns to the live camera, and the next good shot enables Accept.
        front.second.findViewById<ImageButton>(R.id.buttonReject).performClick()
        tapAndShoot(front.second, photo(front.second, "front"))
        assertTrue(front.second.findViewById<ImageButton>(R.id.buttonAccept).isEnabled)
    }

    @Test
    fun autoModeTakesAndAcceptsASteadyCheckWithoutATap() {
        rdc.checkImageCapture("front")
        val front = openCamera("Front of check")
        // Switches to auto mode: the overlay decides when to shoot, and no tap is sent.
        front.second.findViewById<ToggleButton>(R.id.switchCameraMode).performClick()
        // Preview frames (NV21) show the check, held by hand; the overlay takes the photo once its corners have held for a second.
        for (height in listOf(480, 490)) {
            // A copy of the current corner, so the wait compares against the value before this
            // frame.
            val corner = android.graphics.Point(front.second.cameraOverlay.topLeft)
            // Only the top 640 x 480 pixels are copied, whatever height the photo was drawn at.
            val pixels = IntArray(640 * 480).also { photo(front.second, "front", 640, height).getPixels(it, 0, 640, 0, 0, 640, 480) }
            // An NV21 frame: 640 x 480 bytes of luma, grey weighted 0.299, 0.587 and 0.114 of red,
            // green and blue, then half as many chroma bytes. Those are all 128, no colour.
            shadowOf(device(front.second)).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2) { i ->
                if (i < pixels.size) ((Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000).toByte() else 128.toByte() })
            until("corners") { front.second.cameraOverlay.topLeft != corner }
            // After the second frame, the corners stay still for a real second before the overlay
            // is drawn, so it takes the photo.
            if (height == 490) Thread.sleep(1000)
            draw(front.second)
        }
        // The photo the overlay started is answered with this JPEG, and no Accept click is needed.
        takePicture(front.second, photo(front.second, "front"))
        assertEquals(2, toPage(front, "setFrontImageFromNativeApp").size)
    }

    @Test
    fun aCancelledCaptureHandsThePageNothingAndUnlocksTheOrientation() {
        rdc.checkImageCapture("back")
        // Starting a capture locks the main screen to sensor portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, screen.activity.requestedOrientation)
        val back = openCamera("Back of check")
        // Back on the camera cancels it, with RESULT_CANCELED and no intent.
        back.second.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back.second).resultCode)
        shadowOf(screen.activity).receiveResult(back.first, Activity.RESULT_CANCELED, null)
        // Waits for a no-op task on the app's diskIO executor to run. Idling then lets main-thread
        // work queued by the cancel run.
        CountDownLatch(1).also { done -> AppExecutors.getInstance().diskIO.execute { done.countDown() } }.await()
        screen.idle(3000)
        // A cancel sends neither image call to the page, and the orientation returns to plain
        // portrait.
        assertFalse(screen.page.lastEvaluatedJavascript.orEmpty().contains("ImageFromNativeApp"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.activity.requestedOrientation)
    }
}
