/*
 * Tests the framework's CameraActivity as opened from the deposit screen that DepositHost.start
 * builds. The Lens shadow replaces the Camera's focus and capture. shoot stores the next photo in
 * picture, passes the instruction screen when it appears, waits for the guide and taps. The Lens
 * then hands that photo to the app. The tests follow what the app does with it: alerts, the next
 * side, and the images and results stored in DepositViewModel.
 */
package com.alvetec.rdcframework

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.hardware.Camera
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.rdcframework.activities.CameraActivity
import com.alvetec.rdcframework.activities.CameraInstructionActivity
import com.alvetec.rdcframework.viewmodel.DepositViewModel
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

/**
 * The Lens shadow applies to every Camera these tests create.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraTest.Lens::class])
class CameraTest {
    /** The camera stand-in's lens: it focuses at once and its photo is the test's picture. */
    @Implements(Camera::class)
    class Lens : ShadowCamera() {
        @Implementation
        override fun autoFocus(callback: Camera.AutoFocusCallback) = callback.onAutoFocus(true, null)

        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) =
            jpeg!!.onPictureTaken(picture, null)
    }

    /** The deposit screen's capture button opens the camera, whose preview the device starts. */
    private fun openCamera(): Pair<AppCompatActivity, CameraActivity> {
        // Permission and the camera feature are set before the screen starts, so the capture
        // button opens the camera directly.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        val host = DepositHost.start()
        val list = host.findViewById<RecyclerView>(R.id.i0)
        // Waits until the row view R.id.r in the list R.id.i0 exists and is enabled. Clicking it
        // starts the activity the camera is built from.
        DepositHost.until { list.findViewById<View>(R.id.r)?.isEnabled == true }
        list.findViewById<View>(R.id.r).performClick()
        val camera = Robolectric.buildActivity(CameraActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Reports a 1 x 1 RGBA_8888 surface change, as the device would once the preview surface
        // is ready.
        shadowOf(camera.findViewById<SurfaceView>(R.id.t)).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1, 1)
        DepositHost.until { camera.cameraOverlay != null }
        return Pair(host, camera)
    }

    private fun shoot(camera: CameraActivity, front: Boolean, check: Boolean, decodes: Boolean = true) {
        val preview = camera.findViewById<SurfaceView>(R.id.t)
        val ratios = camera.alignmentRatios
        // picture must hold the photo before the tap, because the Lens reads it at capture. The
        // JPEG is four times the preview size. check = false draws only the desk, and decodes =
        // false gives empty bytes.
        picture = if (!decodes) ByteArray(0) else ByteArrayOutputStream().also {
            DepositHost.photo(front, preview.width * 4, preview.height * 4, if (check) ratios else null).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val overlay = camera.cameraOverlay!!
        // Either the guide comes up or the instruction screen was started first. In that case Done
        // is clicked and its result goes back to the camera.
        DepositHost.until { overlay.isGuideActive || shadowOf(camera).peekNextStartedActivityForResult() != null }
        shadowOf(camera).nextStartedActivityForResult?.let {
            val instructions = Robolectric.buildActivity(CameraInstructionActivity::class.java, it.intent).setup().get()
            instructions.findViewById<View>(R.id.done_button).performClick()
            shadowOf(camera).receiveResult(it.intent, shadowOf(instructions).resultCode, null)
        }
        DepositHost.until { overlay.isGuideActive }
        // Draws the overlay offscreen before tapping its centre, since Robolectric draws no views.
        overlay.draw(Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)))
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, overlay.width / 2f, overlay.height / 2f, 0))
    }

    @Test
    fun frontAndBackAreTakenAnalysedAndStored() {
        val (host, camera) = openCamera()
        // A desk-only front makes the analysis report a plain dark surface. OK on that alert
        // returns to the camera for the real front.
        shoot(camera, front = true, check = false)
        // The working dialog shows while the photo is analysed; the alert with the finding follows it.
        DepositHost.until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.contains("plain dark surface") == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        shoot(camera, front = true, check = true)
        // f0 showing marks the accepted front. Clicking h moves on to the back.
        DepositHost.until { camera.findViewById<View>(R.id.f0).visibility == View.VISIBLE }
        camera.findViewById<View>(R.id.h).performClick()
        shoot(camera, front = false, check = true)
        DepositHost.until { camera.isFinishing }
        // observeForever keeps the LiveData active, so its value follows the items stored for the
        // deposit.
        val items = ViewModelProvider(host)[DepositViewModel::class.java].getDepositItems()!!.also { it.observeForever { } }
        // The item is complete once the back's results include EndorsementUsability. Then both
        // sides must have dimensions.
        DepositHost.until { items.value?.firstOrNull()?.resultsBack?.contains("EndorsementUsability") == true }
        assertTrue(items.value!![0].hasFrontDimensions() && items.value!![0].hasBackDimensions())
    }

    @Test
    fun aPhotoThatDoesNotDecodeGoesBackToTheLiveCamera() {
        val camera = openCamera().second
        shoot(camera, front = true, check = true, decodes = false)
        // An undecodable photo must bring back the guide with no dialog left showing.
        DepositHost.until { camera.cameraOverlay!!.isGuideActive && ShadowDialog.getLatestDialog()?.isShowing == false }
    }

    companion object {
        /**
         * Shared between shoot and Lens, because Robolectric creates the shadow itself. Each
         * takePicture returns whatever was stored last, and it starts empty.
         */
        var picture = ByteArray(0)
    }
}
