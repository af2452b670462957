package com.lanlazo.misnap

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.Camera
import com.lanlazo.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MiSnapWorkflowTest {
    @Test
    fun theFirstFrameAfterFocusComesBackAsThePicture() {
        // The device: one back camera that reports its picture format and JPEG quality.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        Camera.open(0).apply { parameters.pictureFormat = ImageFormat.JPEG; parameters.jpegQuality = 90; release() }

        // As CheckImageCaptureService starts it.
        val intent = Intent(app, MiSnapWorkflowActivity_UX2::class.java)
            .putExtra("misnap.lanlazo.com.JobSettings", """{"MiSnapDocumentType":"CheckFront","MiSnapFocusMode":3}""")
        val activity = Robolectric.buildActivity(MiSnapWorkflowActivity_UX2::class.java, intent).setup().get()
        val camera: Camera = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(activity, "camera"), "camera")
        val device = shadowOf(camera)
        val frame = ByteArray(640 * 480 * 3 / 2) { i -> if (i < 640 * 480) (i % 640 / 3).toByte() else 128.toByte() }

        device.invokePreviewCallback(frame)
        assertNull(shadowOf(activity).resultIntent)
        device.invokeAutoFocusCallback(true, camera)
        device.invokePreviewCallback(frame)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("SuccessVideo", result.getStringExtra("com.lanlazo.misnap.ResultCode"))
        val picture = result.getByteArrayExtra("com.lanlazo.misnap.PICTURE")!!
        val bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.size)
        assertEquals(640, bitmap.width)
        assertEquals(480, bitmap.height)
        assertEquals(0, result.getStringArrayListExtra("MiSnapResultWarnings")!!.size)
    }
}
