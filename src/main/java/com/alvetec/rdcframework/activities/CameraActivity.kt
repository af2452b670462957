/*
 * Runs a full-screen capture screen for one side (front or back) of a deposit item, from live
 * camera preview through photo review to storing the processed images. The item is resolved once
 * from the DepositViewModel, and then either the instruction screen or an animated alignment guide
 * is shown over the preview, with the CameraOverlay receiving detection updates. A decoded photo
 * in photoBitmap is processed by VIPLibrary on the imageProcessing executor. Its output images
 * land in imageBW, imageColor, imageBWData and imageColorData, which the user reviews, re-tunes
 * with the slider, rejects or accepts. Accepting writes the images into DepositModel, clears those
 * fields and queues a network update on the diskIO executor, so the colour image has to be
 * captured before saving. In auto mode the front is captured first and the activity then runs
 * again for the back before returning its result.
 */
package com.alvetec.rdcframework.activities

import android.app.ActivityOptions
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.slider.Slider
import com.alvetec.rdcframework.AppExecutors
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.dialogs.Tooltip
import com.alvetec.rdcframework.dialogs.WorkingDialog
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.DepositModel.RDCImageSide
import com.alvetec.rdcframework.model.ResultsConverters
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.rdcframework.utility.EventManager
import com.alvetec.rdcframework.utility.EventManager.RDCUserEvents
import com.alvetec.rdcframework.viewmodel.DepositViewModel
import com.alvetec.rdcframework.views.CameraOverlay
import com.alvetec.rdcframework.views.CameraPreview
import com.alvetec.rdcframework.views.FocusRectView
import com.alvetec.rdcframework.views.FrontCheckView
import com.alvetec.rdcframework.views.RearCheckView
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewUtils
import com.alvetec.viplibrary.RearEndorsementTest.IURearEndorsement
import com.alvetec.viplibrary.VIPLibrary
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements CameraCallbacks, so onInstructionDone and onInstructionSkipped are entry points
 * driven from outside this class, in addition to the public methods that feed it photos and
 * detections.
 */
class CameraActivity : AppCompatActivity(), CameraCallbacks {

    private lateinit var cameraViewModel: DepositViewModel
    private lateinit var layoutView: RelativeLayout
    private lateinit var cameraPreview: CameraPreview
    /**
     * Created lazily, only once, by onPreviewStarted; it stays null until the deposit observer
     * fires, which is why most calls on it use safe calls.
     */
    var cameraOverlay: CameraOverlay? = null
        private set
    private lateinit var focusRectView: FocusRectView

    private lateinit var toolbarCameraTop: LinearLayout
    private lateinit var toolbarCameraBottom: LinearLayout
    private lateinit var toolbarPreview: LinearLayout

    private lateinit var title: TextView
    private lateinit var buttonFlash: ImageButton
    private lateinit var cameraModeToggle: ToggleButton
    private lateinit var layoutAlignment: ConstraintLayout
    private lateinit var photoPreviewView: ImageView
    private lateinit var buttonInfo: ImageButton
    private lateinit var sliderBrightness: Slider

    private lateinit var buttonAccept: Button
    private lateinit var buttonReject: ImageButton
    private lateinit var buttonInfoPreview: ImageButton

    private lateinit var sharedPrefs: SharedPreferences

    private lateinit var vipLibrary: VIPLibrary
    /**
     * Decided from the intent in onCreate, but can change from FRONT to BACK in finishCapture when
     * autoMode is on, so every side check reads it fresh.
     */
    private var side: RDCImageSide? = null
    /**
     * When true, accepting the front moves straight on to the back in this same activity;
     * finishCapture clears it after that first use.
     */
    private var autoMode = false
    /**
     * Set by decodeRawImage and read by startAnalysis and applyContrast; finishCapture recycles it
     * and sets it back to null.
     */
    private var photoBitmap: Bitmap? = null
    /**
     * Looked up from the observed Deposit by the index passed in the intent; the back-side
     * processing asks it for the front rectangle.
     */
    private var depositItem: DepositItem? = null
    private lateinit var depositModel: DepositModel
    // 0 = off, 1 = auto, 2 = on
    private var flashMode = 0
    private var tooltip: Tooltip? = null

    /**
     * Fractions of alignmentRect that showAlignmentImage multiplies by the rect's width and height
     * to find the visible guide area.
     */
    val alignmentRatios = RectF()
    /**
     * The four image fields are filled only by parseResults, after processing that reports no
     * errors, and are emptied by clearCapturedImages once the item is saved.
     */
    private var imageBW: Bitmap? = null
    private var imageColor: Bitmap? = null
    private var imageBWData: ByteArray? = null
    private var imageColorData: ByteArray? = null
    /**
     * Passed to every processPhoto call in startAnalysis and applyContrast.
     */
    val cropRect = RectF()
    var previewRect = Rect()
    var alignmentRect = Rect()
    private lateinit var schema: UISchema

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Reports the cancel event before the default back handling closes the activity.
     */
    override fun onBackPressed() {
        EventManager.sendEvent(RDCUserEvents.takePhotosCancel)
        super.onBackPressed()
    }

    /**
     * Dismisses any tooltip still attached to the window before the activity goes away.
     */
    override fun onDestroy() {
        tooltip?.dismiss()
        super.onDestroy()
    }

    /**
     * Sets up the window, views, theme colours and listeners, registers the instruction launcher,
     * and starts observing the deposit; any exception during setup closes the activity.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // Window features have to be requested before any content is set, so this comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            depositModel = DepositModel.getInstance()
            schema = UISchema.instance

            // DepositModel and UISchema are fetched before super.onCreate so that the theme check
            // below has the schema available.
            super.onCreate(savedInstanceState)

            // The theme has to be applied before setContentView inflates the layout. A theme id of 0
            // or below keeps the theme declared for the activity.
            val themeId = schema.themeResId
            if (themeId > 0) {
                this.setTheme(themeId)
            }
            this.setContentView(R.layout.a)
            // From Android R the status bar is hidden through the insets controller; earlier
            // releases use the full-screen window flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(WindowInsets.Type.statusBars())
            } else {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
            // Keeps the display awake while the camera is open.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            cameraViewModel = ViewModelProvider(this).get(
                DepositViewModel::class.java
            )

            // The observer handles only the first non-null Deposit and then removes itself, so the
            // item lookup and the first onPreviewStarted happen once per activity instance.
            val observer = object : Observer<Deposit?> {
                override fun onChanged(deposit: Deposit?) {
                    if (deposit == null) return
                    val depositObserver = this
                    cameraViewModel.getDeposit()?.removeObserver(depositObserver)

                    // A missing extras bundle finishes the activity; a missing index key reads as
                    // 0, so the first item is selected.
                    intent.extras?.let { extras ->
                        val selectedId = extras.getInt("com.alvetec.deposit.selectedItemIndex")
                        depositItem = deposit.items?.get(selectedId)
                        if (depositModel.isDebugLogging()) {
                            Log.d(
                                "RDCFramework",
                                String.format(
                                    "CameraActivity: selected=%d depositItem=%d hasFront=%s",
                                    intent.extras!!.getInt("com.alvetec.deposit.selectedItemIndex"),
                                    depositItem!!.itemId,
                                    if (depositItem!!.hasFrontDimensions()) "YES" else "NO"
                                )
                            )
                        }
                    } ?: finish()

                    // Runs even on the path that called finish, and with restart false it lets the
                    // instruction preference decide what appears first.
                    onPreviewStarted(false)
                }
            }

            // Observation is tied to this activity's lifecycle, so the callback only arrives while
            // the activity is started.
            cameraViewModel.getDeposit()?.observe(this, observer)

            autoMode = intent.getBooleanExtra("com.alvetec.deposit.autoMode", false)
            // Missing the isFront key defaults to FRONT; if the intent has no extras at all, the
            // !! throws and the catch at the end of onCreate closes the activity.
            side = if (intent.extras!!.getBoolean("com.alvetec.deposit.isFront", true)) {
                RDCImageSide.FRONT
            } else {
                RDCImageSide.BACK
            }

            vipLibrary = VIPLibrary()

            sharedPrefs = getSharedPreferences("RDCSettings", MODE_PRIVATE)

            layoutView = findViewById(R.id.h0)
            layoutAlignment = layoutView.findViewById(R.id.d0)
            toolbarCameraTop = findViewById(R.id.g0)
            toolbarCameraBottom = findViewById(R.id.e0)
            toolbarPreview = findViewById(R.id.f0)

            title = findViewById(R.id.D0)
            buttonFlash = findViewById(R.id.n)
            cameraModeToggle = findViewById(R.id.B0)
            buttonInfo = findViewById(R.id.o)
            cameraPreview = findViewById(R.id.t)
            photoPreviewView = findViewById(R.id.T)

            buttonAccept = findViewById(R.id.h)
            buttonReject = findViewById(R.id.m)
            buttonInfoPreview = findViewById(R.id.p)
            sliderBrightness = findViewById(R.id.y)
            val imgArrowLeft: ImageView = findViewById(R.id.w0)
            val imgArrowRight: ImageView = findViewById(R.id.x0)

            val instance = VIPViewUtils

            toolbarCameraTop.setBackgroundColor(schema.getPrimaryColor(this))
            toolbarCameraBottom.setBackgroundColor(schema.getPrimaryColor(this))
            toolbarPreview.setBackgroundColor(schema.getPrimaryColor(this))
            cameraModeToggle.setTextColor(schema.getHighlightColor(this))
            title.setTextColor(schema.getBarLabelColor(this))

            val subTitle: TextView = findViewById(R.id.E0)
            subTitle.setTextColor(schema.getBarLabelColor(this))

            buttonFlash.setImageDrawable(
                instance.getTintedDrawable(this, R.drawable.l, schema.getHighlightColor(this))
            )

            buttonInfo.setImageDrawable(
                instance.getTintedDrawable(this, R.drawable.t, schema.getHighlightColor(this))
            )

            buttonInfoPreview.setImageDrawable(
                instance.getTintedDrawable(this, R.drawable.t, schema.getHighlightColor(this))
            )

            buttonReject.setImageDrawable(
                instance.getTintedDrawable(this, R.drawable.i, schema.getHighlightColor(this))
            )

            buttonAccept.setTextColor(schema.getHighlightColor(this))

            imgArrowLeft.setImageDrawable(
                instance.getTintedDrawable(this, R.drawable.h, schema.getBarLabelColor(this))
            )

            imgArrowRight.setImageDrawable(
                instance.getTintedDrawable(this, R.drawable.d, schema.getBarLabelColor(this))
            )

            // One empty state set matches every view state, so each ColorStateList below applies
            // its single colour in all states.
            val states = arrayOf(intArrayOf())
            val thumbList = ColorStateList(states, intArrayOf(schema.getHighlightColor(this)))
            val trackList = ColorStateList(states, intArrayOf(ContextCompat.getColor(this, R.color.i)))
            val tickList = ColorStateList(states, intArrayOf(ContextCompat.getColor(this, R.color.j)))
            sliderBrightness.setThumbTintList(thumbList)
            sliderBrightness.setTrackActiveTintList(trackList)
            sliderBrightness.setTrackInactiveTintList(tickList)

            instance.setTextViewTypeface(title, schema.titleTypeface)
            instance.setTextViewTypeface(subTitle, schema.subtitleTypeface)
            schema.subtitleTypeface?.let {
                cameraModeToggle.setTypeface(it)
            }
            schema.buttonTypeface?.let {
                buttonAccept.setTypeface(it)
            }

            // onSliderChanged acts only on user drags, so setValue calls from code do not trigger
            // reprocessing.
            sliderBrightness.addOnChangeListener { slider, value, fromUser ->
                onSliderChanged(slider, value, fromUser)
            }

            buttonFlash.setOnClickListener {
                cycleFlashMode()
            }

            // A stored camera mode of 0 means automatic and turns the toggle on; the default of 1
            // leaves it off, meaning manual.
            val flashValue = sharedPrefs.getInt("settings.deposit.cameraMode", 1)
            cameraModeToggle.setChecked(flashValue == 0)
            // Each toggle change sends the matching event, stores 0 or 1 under the same key read
            // above and pushes that mode to the overlay if one exists.
            cameraModeToggle.setOnCheckedChangeListener { _, isChecked ->
                val editor = sharedPrefs.edit()
                if (isChecked) {
                    EventManager.sendEvent(RDCUserEvents.setCameraModeAutomatic)
                    editor.putInt("settings.deposit.cameraMode", 0)
                    cameraOverlay?.setCameraMode(0)
                } else {
                    EventManager.sendEvent(RDCUserEvents.setCameraModeManual)
                    editor.putInt("settings.deposit.cameraMode", 1)
                    cameraOverlay?.setCameraMode(1)
                }
                editor.apply()
            }

            sharedPrefs.getInt("settings.deposit.cameraMode", 1)

            // The focus marker is 72 by 72 pixels, added once and hidden; showFocusRect moves it
            // by changing its margins.
            focusRectView = FocusRectView(this)
            val params = RelativeLayout.LayoutParams(72, 72)
            params.leftMargin = 0
            params.topMargin = 0
            focusRectView.setLayoutParams(params)
            focusRectView.setVisibility(View.INVISIBLE)
            layoutView.addView(focusRectView)

            // Clearing the tooltip preference first makes the tooltip eligible again after the
            // instructions, as the check in showAlignmentImage reads it.
            buttonInfo.setOnClickListener {
                val tooltipKey = if (side == RDCImageSide.FRONT) {
                    "settings.deposit.showFrontTooltip"
                } else {
                    "settings.deposit.showBackTooltip"
                }
                Tooltip.clearPreference(this, tooltipKey)

                val kind = if (side == RDCImageSide.FRONT) {
                    RDCInstructionKind.FRONT
                } else {
                    RDCInstructionKind.BACK
                }
                openInstructions(kind)
            }

            // Whatever result the instruction screen returns, the alignment guide is shown next.
            val callback = object : ActivityResultCallback<ActivityResult> {
                override fun onActivityResult(result: ActivityResult) {
                    showAlignmentImage()
                }
            }

            // The launcher is registered during onCreate because result launchers have to be
            // registered before the activity reaches STARTED.
            instructionLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                callback
            )
        }
        catch (ex: Exception) {
            // A setup failure is reported as a short toast, and the activity is closed.
            Toast.makeText(this, "Error Loading Camera Window: " + ex.message, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Converts a point on the preview into a 200x200 focus area in the
     * -1000..1000 camera coordinate system.
     */
    private fun toFocusArea(xScreen: Int, yScreen: Int): Rect {
        // Maps the touch position proportionally onto -1000..1000, and the clamped value becomes
        // the area's top-left corner. For example, on a 1000 px wide preview x 500 gives 0, so the
        // area spans 0..200, and x 1000 gives 1000, clamped to 800, so the area spans 800..1000
        // and stays inside the range.
        val xCam = (xScreen / cameraPreview.width.toFloat() * 2000 - 1000).toInt()
        val yCam = (yScreen / cameraPreview.height.toFloat() * 2000 - 1000).toInt()

        val left = xCam.coerceIn(-1000, 800)
        val top = yCam.coerceIn(-1000, 800)
        return Rect(left, top, left + 200, top + 200)
    }

    /**
     * Creates the overlay on first use, shows either the instruction screen or the alignment
     * guide, and sets the side's title; restart true always skips straight to the alignment guide.
     */
    private fun onPreviewStarted(restart: Boolean) {
        // The overlay copies the preview's layout params, so it covers the same area as the camera
        // preview.
        if (cameraOverlay == null) {
            val overlay = CameraOverlay(this)
            cameraOverlay = overlay
            overlay.setLayoutParams(cameraPreview.layoutParams)
            layoutView.addView(overlay)
        }

        // With alwaysShowCameraInstructions set, the instruction screen is shown every time.
        // Otherwise a per-side preference decides, and it defaults to showing the screen.
        val showNextInstruction: Boolean = if (depositModel.isAlwaysShowCameraInstructions()) {
            true
        } else {
            sharedPrefs.getBoolean(
                if (side == RDCImageSide.FRONT) {
                    "settings.deposit.showFrontInstruction"
                } else {
                    "settings.deposit.showBackInstruction"
                },
                true
            )
        }

        // retakePhoto passes its autoCapture argument here as restart, so rejecting a photo goes
        // straight back to the alignment guide.
        if (restart || !showNextInstruction) {
            showAlignmentImage()
        } else {
            val kind = if (side == RDCImageSide.FRONT) {
                RDCInstructionKind.FRONT
            } else {
                RDCInstructionKind.BACK
            }
            openInstructions(kind)
        }

        // Runs after the instruction screen has been launched, so the title is already set when
        // the user returns.
        val titleId = if (side == RDCImageSide.FRONT) R.string.N else R.string.h
        title.text = resources.getString(titleId)
    }
    
    /**
     * Drops references only; the bitmaps are not recycled here.
     */
    private fun clearCapturedImages() {
        imageBW = null
        imageColor = null
        imageBWData = null
        imageColorData = null
    }

    /**
     * Public listener target; the value is forwarded as the processing brightness only for drags
     * made by the user.
     */
    fun onSliderChanged(slider: com.google.android.material.slider.Slider, value: Float, fromUser: Boolean) {
        if (fromUser) {
            applyContrast(value)
        }
    }

    /**
     * Dismisses only a tooltip that is still showing, and always drops the reference.
     */
    private fun dismissTooltip() {
        tooltip?.takeIf { it.isShowing }?.dismiss()
        tooltip = null
    }

    /**
     * Assigned in onCreate; calling openInstructions for FRONT or BACK before that would throw
     * because the lateinit property is unset.
     */
    protected lateinit var instructionLauncher: ActivityResultLauncher<Intent>

    /**
     * FRONT and BACK go through instructionLauncher so that their return shows the alignment
     * guide. PREVIEW is a plain startActivity with a scene transition, so returning from it
     * changes nothing here.
     */
    private fun openInstructions(kind: RDCInstructionKind) {
        val intent = Intent(this, CameraInstructionActivity::class.java)
        intent.putExtra("com.alvetec.deposit.instructionKind", kind.toString())

        when (kind) {
            RDCInstructionKind.FRONT -> {
                EventManager.sendEvent(RDCUserEvents.viewCameraInstructionFront)
                instructionLauncher.launch(intent)
            }

            RDCInstructionKind.BACK -> {
                EventManager.sendEvent(RDCUserEvents.viewCameraInstructionBack)
                instructionLauncher.launch(intent)
            }

            RDCInstructionKind.PREVIEW -> {
                startActivity(
                    intent,
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            }
            else -> {}
        }
    }

    /**
     * After a short toast, waits 2000 ms on the main looper before re-enabling touch and restoring
     * the overlay mode from the toggle (checked gives 0, otherwise 1).
     */
    override fun onInstructionDone() {
        Toast.makeText(this, resources.getString(R.string.K), Toast.LENGTH_SHORT).show()
        Handler(Looper.getMainLooper()).postDelayed({
            cameraOverlay?.enableTouch()
            cameraOverlay?.setCameraMode(
                if (cameraModeToggle.isChecked) {
                    0
                } else {
                    1
                }
            )
        }, 2000)
    }

    /**
     * Sets the overlay to mode 2, stops the camera and analyses whatever photoBitmap holds; with
     * no photo, startAnalysis itself returns to the live camera.
     */
    override fun onInstructionSkipped() {
        try {
            cameraOverlay?.setCameraMode(2)
            cameraPreview.stopPreview()
            startAnalysis()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Resumes motion tracking through the overlay, if one exists, whenever the activity comes back
     * to the foreground.
     */
    override fun onResume() {
        super.onResume()
        cameraOverlay?.restartMotionIfIdle()
    }

    /**
     * The camera preview stops on every pause; retakePhoto is what starts it again.
     */
    override fun onPause() {
        super.onPause()
        cameraPreview.stopPreview()
        cameraOverlay?.stopMotionTracking()
    }

    /**
     * Does nothing until the overlay exists. Otherwise it puts the overlay into mode 2, places the
     * side's guide view in the frame, and runs a zoom and fade-in followed by a delayed fade-out
     * that hands control back to the camera mode chosen by the toggle.
     */
    private fun showAlignmentImage() {
        if (cameraOverlay == null) {
            return
        }
        cameraOverlay?.setCameraMode(2)
        if (!cameraModeToggle.isChecked) {
            cameraOverlay?.enableTouch()
        }

        // Example: with an alignmentRect 1000 px wide and left and right ratios of 0.1 and 0.9,
        // visibleLeft is 100, visibleRight is 900 and visibleWidth is 800, so the zoom pivots at x
        // 400.
        val visibleLeft = (alignmentRect.width() * alignmentRatios.left).toInt()
        val visibleRight = (alignmentRect.width() * alignmentRatios.right).toInt()
        val visibleTop = (alignmentRect.height() * alignmentRatios.top).toInt()
        val visibleBottom = (alignmentRect.height() * alignmentRatios.bottom).toInt()

        val visibleWidth = visibleRight - visibleLeft
        val visibleHeight = visibleBottom - visibleTop

        val alignmentTitle = layoutView.findViewById<TextView>(R.id.C0)

        VIPViewUtils.setTextViewTypeface(alignmentTitle, schema.titleTypeface)

        if (side == RDCImageSide.FRONT) {
            alignmentTitle.setText(R.string.e)
            val layoutFrame: ViewGroup = layoutView.findViewById<FrameLayout>(R.id.v)
            val imgAlignment = FrontCheckView(this, false)
            imgAlignment.setAlpha(0.5f)
            // Clearing the frame first keeps repeated calls from stacking guide views on top of
            // each other.
            layoutFrame.removeAllViews()
            layoutFrame.addView(imgAlignment)
        } else {
            alignmentTitle.setText(R.string.t0)
            val layoutFrame: ViewGroup = layoutView.findViewById<FrameLayout>(R.id.v)
            val imgAlignment = RearCheckView(this)
            imgAlignment.setAlpha(0.5f)
            layoutFrame.removeAllViews()
            layoutFrame.addView(imgAlignment)
        }

        val animSet: AnimationSet = AnimationSet(true)
        // The six-argument ScaleAnimation takes its pivot in pixels from the view's own top-left,
        // so the zoom from 60% to full size centres on the visible guide area.
        val scaleA: ScaleAnimation = ScaleAnimation(
            0.60f,  // Start X
            1.0f,  // End X
            0.60f,  // Start y
            1.0f,  // End y
            visibleWidth / 2.0f,
            visibleHeight / 2.0f
        )
        val alphaA: AlphaAnimation = AlphaAnimation(0.0f, 1.0f)
        animSet.addAnimation(scaleA)
        animSet.addAnimation(alphaA)
        // The set shares one 400 ms duration for the scale and the fade-in, and makes the
        // alignment layout visible as it starts.
        animSet.setDuration(400)
        animSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                layoutAlignment.setVisibility(View.VISIBLE)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {

                // The fade-out waits 1200 ms before its 1400 ms run, so the guide stays fully
                // visible for a while after zooming in.
                val alignmentAnim = AlphaAnimation(1.0f, 0.0f)
                alignmentAnim.duration = 1400
                alignmentAnim.startOffset = 1200
                alignmentAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                        // In manual mode (toggle off), the focus marker appears at the preview
                        // centre 1600 ms after the fade-out's start callback; passing isTap false
                        // lets showFocusRect enable touch.
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                if (!cameraModeToggle.isChecked) {
                                    showFocusRect(
                                        Point(cameraPreview.width / 2, cameraPreview.height / 2),
                                        false
                                    )
                                }
                            },
                            1600
                        )
                    }


                    override fun onAnimationEnd(animation: Animation?) {
                        layoutAlignment.setVisibility(View.INVISIBLE)
                        // Overlay mode follows the toggle: 0 when checked, 1 when not, matching
                        // the values stored in settings.deposit.cameraMode.
                        cameraOverlay!!.setCameraMode(if (cameraModeToggle.isChecked) 0 else 1)
                        if (!cameraModeToggle.isChecked) {
                            // The tooltip is offered once the instruction screen for this side is turned off
                            val tooltipDue = (side == RDCImageSide.FRONT &&
                                    !sharedPrefs.getBoolean("settings.deposit.showFrontInstruction", true) &&
                                    sharedPrefs.getBoolean("settings.deposit.showFrontTooltip", true)) ||
                                    (side == RDCImageSide.BACK &&
                                    !sharedPrefs.getBoolean("settings.deposit.showBackInstruction", true) &&
                                    sharedPrefs.getBoolean("settings.deposit.showBackTooltip", true))
                            if (tooltipDue) {
                                showTooltip()
                            }
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })

                layoutAlignment.startAnimation(alignmentAnim)
            }
        })

        layoutAlignment.startAnimation(animSet)
    }

    /**
     * Builds a tooltip anchored to the info button, with the side's preference name, message and
     * pointer position (0.9 for front, 0.92 for back); if building throws, the exception is
     * dropped and the tooltip field keeps its previous value.
     */
    fun showTooltip() {
        try {
            val builder = Tooltip.TooltipBuilder(this)
                .setPreferenceName(
                    if (side == RDCImageSide.FRONT) {
                        "settings.deposit.showFrontTooltip"
                    } else {
                        "settings.deposit.showBackTooltip"
                    }
                )
                .setLeftDrawableId(R.drawable.t)
            val text = getString(if (side == RDCImageSide.FRONT) R.string.M else R.string.g)
            tooltip = builder.setMessageText(text)
                .setPointerPosition(if (side == RDCImageSide.FRONT) 0.9f else 0.92f)
                .setAnchor(buttonInfo)
                .build()
        } catch (_: Exception) {
        }
    }

    /**
     * Centres the marker on the point, offset by the preview's position in the parent layout, then
     * fades it in over 1000 ms and out over 400 ms before hiding it again.
     */
    private fun showFocusRect(pointFocus: Point, isTap: Boolean) {
        try {
            val params = focusRectView.layoutParams as RelativeLayout.LayoutParams
            // Uses the marker's current measured size, so the centring depends on the 72 px view
            // having been laid out.
            params.leftMargin = cameraPreview.left + pointFocus.x - focusRectView.width / 2
            params.topMargin = cameraPreview.top + pointFocus.y - focusRectView.height / 2
            focusRectView.layoutParams = params
            focusRectView.bringToFront()

            val showAnimation = AlphaAnimation(0.0f, 1.0f)
            showAnimation.duration = 1000
            showAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    // Only the automatic marker shown after the alignment guide enables touch;
                    // taps leave the overlay's touch state alone.
                    if (!isTap) {
                        if (!cameraModeToggle.isChecked) {
                            cameraOverlay!!.enableTouch()
                        }
                    }
                    focusRectView.setVisibility(View.VISIBLE)
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    val hideAnimation: AlphaAnimation = AlphaAnimation(1.0f, 0.0f)
                    hideAnimation.duration = 400
                    hideAnimation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                        }

                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            focusRectView.setVisibility(View.INVISIBLE)
                        }
                    })

                    focusRectView.startAnimation(hideAnimation)
                }
            })

            focusRectView.startAnimation(showAnimation)
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Shows the focus marker and asks the preview to focus on the matching area. With no event, it
     * picks a point at 80% of the width and half the height; for a 1000 by 600 preview that is
     * (800, 300), which gives the focus area Rect(600, 0, 800, 200).
     */
    fun onFocusTouch(event: MotionEvent?, autoFocus: Int) {
        var pointFocus: Point?

        if (event != null) {
            pointFocus = Point(event.x.toInt(), event.y.toInt())
        } else {
            pointFocus = Point((cameraPreview.width * 0.8).toInt(), cameraPreview.height / 2)
        }

        // Any user focus action removes a visible tooltip first.
        dismissTooltip()

        val rect = toFocusArea(pointFocus.x, pointFocus.y)
        showFocusRect(pointFocus, true)
        cameraPreview.focusOnArea(rect, autoFocus)
    }

    /**
     * Forwards the detected corners, average luma and focus score to the overlay.
     */
    fun updateOverlay(
        pointTL: Point, pointTR: Point, pointBL: Point, pointBR: Point,
        averageLuma: Float,
        focusScore: Float
    ) {
        // Public entry for detection results; the overlay stores the four corners, average luma
        // and focus score, then redraws.
        try {
            cameraOverlay?.updateDetection(pointTL, pointTR, pointBL, pointBR, averageLuma, focusScore)
            cameraOverlay?.invalidate()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Hides any shown photo, restarts the camera preview and fades the camera UI back in; when the
     * overlay's fade-in ends, onPreviewStarted runs with autoCapture as its restart flag.
     */
    private fun retakePhoto(autoCapture:Boolean) {
        // The bitmap is released from the ImageView only after its 400 ms fade-out ends.
        if (photoPreviewView.getVisibility() != View.INVISIBLE) {
            val hideAnimation: AlphaAnimation = AlphaAnimation(1.0f, 0.0f)
            hideAnimation.duration = 400
            hideAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    photoPreviewView.setImageBitmap(null)
                    photoPreviewView.setVisibility(View.INVISIBLE)
                }
            })

            photoPreviewView.startAnimation(hideAnimation)
        }

        cameraPreview.startPreview(true)
        val showAnimation1 = AlphaAnimation(0.0f, 1.0f)
        showAnimation1.duration = 600
        toolbarCameraTop.startAnimation(showAnimation1)

        // The same 600 ms animation object drives both the top toolbar and the preview fade-in.
        cameraPreview.startAnimation(showAnimation1)

        val showAnimation2 = AlphaAnimation(0.0f, 1.0f)
        showAnimation2.duration = 800
        // The toolbar swap and the onPreviewStarted call live in this listener, so they run only
        // when an overlay exists to be animated.
        showAnimation2.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                cameraOverlay?.setVisibility(View.VISIBLE)
                toolbarCameraTop.setVisibility(View.VISIBLE)
                cameraOverlay?.enableTouch()
                toolbarCameraBottom.setVisibility(View.VISIBLE)
                toolbarPreview.setVisibility(View.INVISIBLE)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                onPreviewStarted(autoCapture)
            }
        })

        cameraOverlay?.startAnimation(showAnimation2)
    }

    /**
     * Swaps the camera UI for the photo review UI: the toolbars and the overlay fade out over 400
     * ms, and the photo fades in fit-centred in front of the other views.
     */
    fun showPhotoPreview(photo: Bitmap) {
        EventManager.sendEvent(RDCUserEvents.viewCameraPreview)
        try {
            // The slider is reset to 0.5, the same value startAnalysis uses; since this change is
            // not from the user, it does not trigger reprocessing.
            this.sliderBrightness.setValue(0.5f)

            val showPreview = AlphaAnimation(0.0f, 1.0f)
            showPreview.duration = 400

            val hidePreview = AlphaAnimation(1.0f, 0.0f)
            hidePreview.duration = 400

            toolbarCameraTop.startAnimation(hidePreview)
            toolbarCameraBottom.startAnimation(hidePreview)
            // One hide animation is shared by both toolbars and the overlay, and its end listener
            // applies the final visibility of all the toolbars.
            hidePreview.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    cameraOverlay?.setVisibility(View.INVISIBLE)
                    toolbarCameraTop.setVisibility(View.INVISIBLE)
                    toolbarCameraBottom.setVisibility(View.INVISIBLE)
                    toolbarPreview.setVisibility(View.VISIBLE)
                }
            })

            photoPreviewView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            photoPreviewView.setImageBitmap(photo)
            photoPreviewView.startAnimation(showPreview)
            photoPreviewView.setVisibility(View.VISIBLE)
            photoPreviewView.bringToFront()

            cameraOverlay?.startAnimation(hidePreview)
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Decodes the raw capture bytes into photoBitmap, replacing any earlier photo without
     * recycling it; the two options are deprecated flags, which is why deprecation warnings are
     * suppressed.
     */
    @Suppress("DEPRECATION")
    fun decodeRawImage(rawImageBytes: ByteArray) {
        val options = BitmapFactory.Options()
        options.inPurgeable = true
        options.inInputShareable = true
        // decodeByteArray returns null for bytes it cannot decode, which leaves photoBitmap null;
        // analysis then goes back to the live camera.
        photoBitmap = BitmapFactory.decodeByteArray(rawImageBytes, 0, rawImageBytes.size, options)
    }

    /**
     * Shows the working dialog and processes photoBitmap off the main thread at brightness 0.5. On
     * success it hands the errors and the image to show to showResults on the main thread; on any
     * exception, including a missing photo, it closes the dialog and returns to the live camera.
     */
    private fun startAnalysis() {
        WorkingDialog.show(this, resources.getString(R.string.o0))

        val errorList = ArrayList<String?>()
        AppExecutors.getInstance().imageProcessing
            .execute(object : Runnable {
                override fun run() {
                    try {
                        val bmp = photoBitmap
                        if (bmp != null) {
                            errorList.clear()

                            // For the back side, the item's front rectangle is passed along with
                            // the crop rectangle; the front side passes null.
                            val result = vipLibrary.processPhoto(
                                bmp,
                                if (side == RDCImageSide.FRONT) null else depositItem!!.frontRect(),
                                cropRect,
                                0.5f
                            )

                            var errors: JSONArray? = null

                            if (result.has("errors")) {
                                errors = result.getJSONArray("errors")
                            }

                            if (errors != null) {
                                for (i in 0..<errors.length()) {
                                    errorList.add(errors.getString(i))
                                }
                            }

                            // Images are parsed only from an error-free result, so a failed photo
                            // leaves the image fields as they were.
                            if (errorList.size == 0) {
                                parseResults(result)
                            }
                            // Prefers the processed colour image and falls back to the unprocessed
                            // photo when none is present.
                            val finalBmp = imageColor ?: bmp

                            AppExecutors.getInstance().mainThread
                                .execute(object : Runnable {
                                    override fun run() {
                                        showResults(errorList, finalBmp)
                                    }
                                })
                        } else {
                            throw IllegalStateException("No photo to process")
                        }
                    }
                    catch (ex: Exception) {
                        ex.printStackTrace()
                        AppExecutors.getInstance().mainThread
                            .execute(object : Runnable {
                                override fun run() {
                                    WorkingDialog.dismiss()
                                    retakePhoto(true)
                                }
                            })
                    }
                }
            })
    }

    /**
     * Runs on the main thread after analysis. The front side, and any side with errors, gets the
     * review screen, and errors also raise a blocking alert whose only button retakes the photo.
     * An error-free back side skips review and finishes directly.
     */
    private fun showResults(errorList: ArrayList<String?>, finalBmpColor: Bitmap) {
        WorkingDialog.dismiss()

        if (side == RDCImageSide.FRONT || errorList.size > 0) {
            try {
                // The black-and-white result is shown as is; only the colour fallback is scaled.
                if (imageBW != null) {
                    showPhotoPreview(imageBW!!)
                }
                else {
                    // The scale is the schema's display density times VIPViewUtils' screen width,
                    // divided by the bitmap width and capped at 1. For example, 2 × 1080 against a
                    // 3000 px bitmap gives 0.72, so the preview is 2160 px wide, while a 1600 px
                    // bitmap is kept at full size.
                    val conversionWidth =
                        schema.getDisplayDensity(this) * VIPViewUtils.getScreenWidth(this)
                    var scaleScanCharts =
                        conversionWidth / finalBmpColor.getWidth().toFloat()
                    val maxscaleScale = 1.0f
                    if (scaleScanCharts > maxscaleScale) {
                        scaleScanCharts = maxscaleScale
                    }

                    val scaledBitmap = Bitmap.createScaledBitmap(
                        finalBmpColor,
                        (finalBmpColor.getWidth() * scaleScanCharts).toInt(),
                        (finalBmpColor.getHeight() * scaleScanCharts).toInt(),
                        false
                    )
                    showPhotoPreview(scaledBitmap)
                }

                // The review buttons get fresh listeners on each result; setOnClickListener
                // replaces any earlier one.
                buttonInfoPreview.setOnClickListener(View.OnClickListener {
                    val kind = RDCInstructionKind.PREVIEW
                    openInstructions(kind)
                })

                buttonReject.setOnClickListener(View.OnClickListener {
                    EventManager.sendEvent(RDCUserEvents.takePhotosDelete)
                    retakePhoto(true)
                })

                buttonAccept.setOnClickListener(View.OnClickListener {
                    EventManager.sendEvent(RDCUserEvents.takePhotosAccept)
                    finishCapture()
                })
            } catch (_: Exception) {
            }
        }

        if (errorList.size > 0) {
            val packageName = getPackageName()
            val errorMessage = StringBuilder()

            for (error in errorList) {
                // Each error key is looked up in both maps, and only the one for the current side
                // is used.
                val frontErrorCode = ResultsConverters.frontErrors[error]
                val backErrorCode = ResultsConverters.backErrors[error]

                var stringId = 0

                if (side == RDCImageSide.FRONT) {
                    // A key missing from the side's map falls back to the resource named
                    // SystemError; a name that is not found returns 0 and that error is left out
                    // of the message.
                    stringId = resources.getIdentifier(frontErrorCode ?: "SystemError", "string", packageName)
                }
                else {
                    stringId = resources.getIdentifier(backErrorCode ?: "SystemError", "string", packageName)
                }

                if (stringId > 0) {
                    errorMessage.append(String.format("%s<br />", resources.getString(stringId)))
                }
            }

            // The message is built as HTML with br tags, so the messages appear on separate lines
            // followed by a closing instruction string.
            errorMessage.append("<br />").append(resources.getString(R.string.y0))

            val result = HtmlCompat.fromHtml(errorMessage.toString(), 0)
            val alert = AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.F))
                .setMessage(result)
                .setIcon(
                    VIPViewUtils.getTintedDrawable(
                        this, R.drawable.e,
                        schema.getWarningColor(this)
                    )
                )
                .setCancelable(false)
                .setPositiveButton(
                    resources.getString(R.string.d0)
                ) { dialogInterface, _ ->
                    dialogInterface.cancel()
                    retakePhoto(true)
                }
                .create()
            alert.show()
        } else if (side == RDCImageSide.BACK) {
            finishCapture()
        }
    }

    /**
     * Runs processing again at the slider's value on the imageProcessing executor, and only the
     * black-and-white preview is refreshed. Errors leave the images and the preview unchanged, and
     * exceptions are only printed.
     */
    private fun applyContrast(value: Float) {
        val errorList = ArrayList<String?>()

        AppExecutors.getInstance().imageProcessing
            .execute(object : Runnable {
                override fun run() {
                    try {
                        val bmp = photoBitmap
                        if (bmp != null) {
                            errorList.clear()
                            val result = vipLibrary.processPhoto(
                                bmp,
                                if (side == RDCImageSide.FRONT) null else depositItem!!.frontRect(),
                                cropRect,
                                value
                            )

                            var errors: JSONArray? = null

                            if (result.has("errors")) {
                                errors = result.getJSONArray("errors")
                            }

                            if (errors != null) {
                                for (i in 0..<errors.length()) {
                                    errorList.add(errors.getString(i))
                                }
                            }

                            // As in startAnalysis, an error-free result replaces all four image
                            // fields, so accepting afterwards saves the images made at the last
                            // successful slider value.
                            if (errorList.size == 0) {
                                parseResults(result)
                            }

                            AppExecutors.getInstance().mainThread
                                .execute(object : Runnable {
                                    override fun run() {
                                        if (imageBW != null) {
                                            try {
                                                photoPreviewView.setImageBitmap(imageBW)
                                            } catch (ex: Exception) {
                                                ex.printStackTrace()
                                            }
                                        }
                                    }
                                })
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            })
    }

    /**
     * Resets all four image fields, then copies whichever keys are present. The values are read as
     * stored objects and cast to Bitmap or ByteArray; a failed cast stops at that key, so later
     * fields stay null.
     */
    private fun parseResults(result: JSONObject) {
        try {
            imageBW = null
            imageColor = null
            imageBWData = null
            imageColorData = null

            if (result.has("imageColor")) {
                imageColor = result.get("imageColor") as Bitmap
            }

            if (result.has("imageBW")) {
                imageBW = result.get("imageBW") as Bitmap
            }

            if (result.has("imageColorData")) {
                imageColorData = result.get("imageColorData") as ByteArray
            }

            if (result.has("imageBWData")) {
                imageBWData = result.get("imageBWData") as ByteArray
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // Cycles off -> auto -> on -> off, trying the next mode first and falling back
    // to the following ones if the camera rejects it
    private fun cycleFlashMode() {
        // flashMode selects the try order; each order starts with the next mode in the cycle, and
        // all four arrays share the same index.
        val modes: Array<RDCUserEvents>
        val modeNames: Array<String>
        val drawables: IntArray
        val descriptions: Array<String>

        when (flashMode) {
            0 -> {
                modes = arrayOf(
                    RDCUserEvents.setCameraFlashAuto,
                    RDCUserEvents.setCameraFlashOn,
                    RDCUserEvents.setCameraFlashOff
                )

                modeNames = arrayOf("auto", "on", "off")
                drawables = intArrayOf(R.drawable.k, R.drawable.m, R.drawable.l)

                descriptions = arrayOf(
                    resources.getString(R.string.H),
                    resources.getString(R.string.J),
                    resources.getString(R.string.I)
                )
            }

            1 -> {
                modes = arrayOf(
                    RDCUserEvents.setCameraFlashOn,
                    RDCUserEvents.setCameraFlashOff,
                    RDCUserEvents.setCameraFlashAuto
                )

                modeNames = arrayOf("on", "off", "auto")
                drawables = intArrayOf(R.drawable.m, R.drawable.l, R.drawable.k)

                descriptions = arrayOf(
                    resources.getString(R.string.J),
                    resources.getString(R.string.I),
                    resources.getString(R.string.H)
                )
            }

            2 -> {
                modes = arrayOf(
                    RDCUserEvents.setCameraFlashOff,
                    RDCUserEvents.setCameraFlashAuto,
                    RDCUserEvents.setCameraFlashOn
                )

                modeNames = arrayOf("off", "auto", "on")
                drawables = intArrayOf(R.drawable.l, R.drawable.k, R.drawable.m)

                descriptions = arrayOf(
                    resources.getString(R.string.I),
                    resources.getString(R.string.H),
                    resources.getString(R.string.J)
                )
            }

            else -> return
        }

        // Example: with flashMode 0 the order is auto, on, off; if the camera rejects auto but
        // accepts on, modeIndex is 1, the on event and icon are used, and flashMode becomes 2. If
        // all three are rejected, nothing changes.
        var modeIndex = 0
        for (mode in modeNames) {
            if (cameraPreview.setFlashMode(mode)) {
                EventManager.sendEvent(modes[modeIndex])
                buttonFlash.setImageDrawable(
                    VIPViewUtils.getTintedDrawable(
                        this, drawables[modeIndex],
                        schema.getHighlightColor(this)
                    )
                )

                buttonFlash.setContentDescription(descriptions[modeIndex])

                // The stored value is derived from the mode actually accepted, not from the first
                // mode tried.
                if (mode == "off") flashMode = 0
                else if (mode == "auto") flashMode = 1
                else flashMode = 2

                break
            }
            modeIndex++
        }
    }

    /**
     * Runs VIPLibrary's endorsement check on the colour image using the endorsement names,
     * threshold, Vision URL and API key from DepositModel; any exception gives
     * VIP_ENDORSEMENT_TEST_NOT_TESTED.
     */
    private fun testRearEndorsement(bmp: Bitmap): IURearEndorsement {
        try {
            val endorsementNames = depositModel.getEndorsementNames()
            val endorsementThreshold = depositModel.getEndorsementThreshold()
            val visionUrl = depositModel.getVisionUrl()
            val visionApiKey = depositModel.getVisionApiKey()

            val result = VIPLibrary.testRearEndorsement(bmp, endorsementNames, endorsementThreshold, visionUrl, visionApiKey)
            if (depositModel.isDebugLogging()) {
                Log.d(
                    "RDCFramework", String.format(
                        "CameraActivity: testRearEndorsement %s", result
                    )
                )
            }
            return result
        } catch (ex: Exception) {
            ex.printStackTrace()
            return IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED
        }
    }

    /**
     * Clears the side's earlier results on the item and hands it the current image data: the front
     * goes through updateItemImages and the back through storeItemImages. The captured fields are
     * then emptied.
     */
    private fun saveDepositItem() {
        try {
            // With no selected item nothing is saved, and the captured image fields are kept.
            depositItem?.let { item  ->
                if (side == RDCImageSide.FRONT) {
                    item.clearFrontResults()
                    depositModel.updateItemImages(item, imageBWData, imageColorData)
                }
                else {
                    item.clearBackResults()
                    depositModel.storeItemImages(item, imageBWData, imageColorData)
                }

                clearCapturedImages()
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Releases the photo, saves the item, queues the side's update in the background, and either
     * switches to the back side in auto mode or returns the result and finishes; exceptions are
     * only printed.
     */
    private fun finishCapture() {
        try {
            photoPreviewView.setImageBitmap(null)

            val bmp = this.photoBitmap
            if (bmp != null) {
                // The preview is detached first because a recycled bitmap can no longer be drawn.
                bmp.recycle()
                photoBitmap = null
                System.gc()
            }

            // When depositItem is set, saving ends by clearing the four captured-image fields, so
            // the colour image for the endorsement test is taken first.
            val colorImage = imageColor
            saveDepositItem()

            // The front update is queued without waiting; the deposit value is read on the diskIO
            // thread at the time the task runs.
            if (side == RDCImageSide.FRONT) {
                AppExecutors.getInstance().diskIO
                    .execute(object : Runnable {
                        override fun run() {
                            val depositAccount = cameraViewModel.getDeposit()?.getValue()

                            if (depositAccount != null) {
                                NetworkQueue.getOrCreate().sendDepositItemUpdate(
                                    depositAccount, depositItem!!,
                                    RDCDepositItemUpdateOperationType.FRONTIMAGEONLY, null
                                )
                            }
                        }
                    })

                // In auto mode the activity stays open: side flips to BACK, autoMode is cleared so
                // this happens once, and retakePhoto(false) lets the back side's instruction
                // preference decide what is shown next.
                if (autoMode) {
                    side = RDCImageSide.BACK
                    autoMode = false
                    retakePhoto(false)
                    return
                }
            } else {
                // The endorsement result is stored in DepositModel before the back update is
                // queued, within the same background task.
                AppExecutors.getInstance().diskIO
                    .execute(object : Runnable {
                        override fun run() {
                            val visionApiKey = depositModel.getVisionApiKey()
                            // Endorsement testing runs only with both a colour image and a
                            // non-empty Vision API key.
                            if (colorImage != null &&
                                visionApiKey != null && visionApiKey.length != 0
                            ) {
                                depositModel.setEndorsementTestResult(testRearEndorsement(colorImage))
                            }
                            else {
                                // Not enough information to perform endorsement testing.
                                depositModel.setEndorsementTestResult(IURearEndorsement.VIP_ENDORSEMENT_TEST_PASSED)
                            }

                            val depositAccount = cameraViewModel.getDeposit()?.getValue()

                            if (depositAccount != null) {
                                NetworkQueue.getOrCreate().sendDepositItemUpdate(
                                    depositAccount, depositItem!!,
                                    RDCDepositItemUpdateOperationType.BACKIMAGEONLY, null
                                )
                            }
                        }
                    })
            }

            val data = Intent("com.alvetec.deposit.image")

            // The result code is 1 with an intent carrying only the action; it is not RESULT_OK,
            // which is -1.
            setResult(1, data)
            finish()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
