package com.alvetec.rdcframework.views

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.alvetec.rdcframework.AppExecutors
import com.alvetec.rdcframework.activities.CameraActivity
import com.alvetec.viplibrary.VIPLibrary
import com.alvetec.viplibrary.VIPQuadrilateral

/**
 * The live camera picture of CameraActivity (layout a, view t, the whole screen), over the back camera of
 * android.hardware.Camera. It sets the activity's alignment rectangle and ratios (the check frame,
 * 2.2:1, in the middle of the view) and the crop of the photo, feeds each preview frame through
 * VIPLibrary.cropToJson to the overlay, and on focusOnArea focuses and takes the photo, which goes
 * to decodeRawImage and onInstructionSkipped (analysis), or onInstructionDone when focusing fails.
 */
@Suppress("DEPRECATION")
class CameraPreview(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs), SurfaceHolder.Callback {
    private val activity = context as CameraActivity
    private var camera: Camera? = null
    private var busy = false

    init {
        holder.addCallback(this)
        // The preview fills the screen; the overlay takes its size when created, which may be before layout
        setFrame(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setFrame(w, h)
    }

    private fun setFrame(w: Int, h: Int) {
        val width = Math.min(0.9f, 0.8f * h * 2.2f / Math.max(w, 1))
        val height = width * w / 2.2f / Math.max(h, 1)
        activity.alignmentRect.set(0, 0, w, h)
        activity.alignmentRatios.set((1 - width) / 2, (1 - height) / 2, (1 + width) / 2, (1 + height) / 2)
        activity.cropRect.set(activity.alignmentRatios)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {}

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = startPreview(false)

    override fun surfaceDestroyed(holder: SurfaceHolder) = stopPreview()

    fun startPreview(restart: Boolean) {
        try {
            val cam = camera ?: Camera.open().also { camera = it }
            val size = cam.parameters.previewSize
            activity.previewRect.set(0, 0, size.width, size.height)
            cam.setPreviewDisplay(holder)
            cam.setPreviewCallback { data, _ -> onFrame(data) }
            cam.startPreview()
            busy = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopPreview() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    /** "auto", "on" or "off"; false when the camera does not offer the mode. */
    fun setFlashMode(mode: String): Boolean {
        val cam = camera ?: return false
        val parameters = cam.parameters
        if (parameters.supportedFlashModes?.contains(mode) != true) return false
        parameters.flashMode = mode
        cam.parameters = parameters
        return true
    }

    /** Focuses on the area (-1000..1000 camera coordinates), then takes the photo. */
    fun focusOnArea(area: Rect, mode: Int) {
        val cam = camera ?: return
        val parameters = cam.parameters
        if (parameters.maxNumFocusAreas > 0) {
            parameters.focusAreas = listOf(Camera.Area(area, 1000))
            cam.parameters = parameters
        }
        cam.autoFocus { success, _ ->
            if (!success) {
                activity.onInstructionDone()
            } else {
                cam.takePicture(null, null) { jpeg, _ ->
                    activity.decodeRawImage(jpeg)
                    activity.onInstructionSkipped()
                }
            }
        }
    }

    // Corners, luma and focus of a frame are found off the main thread; the overlay takes them
    // in view coordinates
    private fun onFrame(data: ByteArray) {
        if (busy) return
        busy = true
        val frame = Rect(activity.previewRect)
        val grid = RectF(activity.cropRect)
        AppExecutors.getInstance().imageProcessing.execute {
            val json = VIPLibrary.cropToJson(data, frame, grid)
            AppExecutors.getInstance().mainThread.execute {
                busy = false
                val quad = json?.opt(VIPLibrary.getQuadPointsKeyNew()) as? VIPQuadrilateral ?: return@execute
                val x = width.toFloat() / frame.width()
                val y = height.toFloat() / frame.height()
                val view = { p: Point -> Point((p.x * x).toInt(), (p.y * y).toInt()) }
                activity.updateOverlay(view(quad.topLeft), view(quad.topRight), view(quad.bottomLeft), view(quad.bottomRight),
                    json.getDouble(VIPLibrary.getLumaKeyNew()).toFloat(), json.getDouble(VIPLibrary.getFocusKeyNew()).toFloat())
            }
        }
    }
}
