/*
 * Draws a document-capture guide over a camera preview and decides, frame by frame, whether the
 * framed document is good enough to capture. updateDetection feeds in smoothed corner points plus
 * brightness and focus scores, and onDraw reads them to draw three status icons, the shaded guide
 * with the document outline, text and a countdown. setCameraMode switches between tap-to-capture
 * (1), automatic capture (0), which runs a motion manager and a countdown timer, and mode 2, which
 * turns touch off and stops motion tracking. A capture ends either through a qualifying tap in
 * onTouch or when the countdown completes, and both paths call the activity's onFocusTouch with
 * the current mode. The countdown timer and motion manager are read and replaced inside
 * synchronized blocks on this view.
 */
package com.alvetec.rdcframework.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.alvetec.rdcframework.AppExecutors
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.activities.CameraActivity
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.utility.CameraMotionManager
import com.alvetec.rdcframework.utility.CountdownTimer
import com.alvetec.rdcframework.utility.VIPImageUtils
import com.alvetec.viplibrary.VIPQuadrilateral
import java.util.Locale

/**
 * The hosting context must be a CameraActivity, because initialize casts it without a check and a
 * different context throws at construction.
 */
class CameraOverlay(context: Context) : View(context), View.OnTouchListener {
    private lateinit var mCameraActivity: CameraActivity
    private lateinit var mSchema: UISchema
    private var paint: Paint? = null

    /**
     * Smoothed corners of the most recent detections.
     */
    private val corners = VIPQuadrilateral()
    /**
     * Counts consecutive detections that had a non-positive coordinate; once it passes 5,
     * updateDetection zeroes the corners.
     */
    private var missedFrames = 0

    /*
     * View
     */
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Scale factor for icon sizes, stroke width, margins and the tap threshold; read once from the
     * schema in initialize.
     */
    private var density = 0f

    /*
     * Paint
     */
    private var typeface: Typeface? = null
    private var textColor = 0
    private var fillColor = 0
    private var strokeColor = 0
    private var shadowColor = 0
    private var smallTextSize = 0
    private var mediumTextSize = 0
    private var largeTextSize = 0
    private var textMargin = 0
    /**
     * Baseline for the title and prompt text, fixed on the first draw as viewHeight / 2 +
     * largeTextSize + textMargin.
     */
    private var textY = 0
    private var strokeWidth = 0f

    /*
     * Messages
     */
    private var defaultDescription: String? = null
    private var activeDescription: String? = null
    private var capturedDescription: String? = null
    private var currentMessage: String? = null
    private var readyPrompt: String? = null
    /**
     * Set by applyCapturedHint and cleared by setCameraMode; while true, the message and center
     * icon draw even when the schema's border is disabled.
     */
    private var capturedShown = false

    /*
     * Bitmaps
     */
    private var centerIcon: Bitmap? = null
    private var rightIconOne: Bitmap? = null
    private var rightIconOneAlt: Bitmap? = null
    private var rightIconTwo: Bitmap? = null
    private var rightIconTwoAlt: Bitmap? = null
    private var rightIconThree: Bitmap? = null
    private var rightIconThreeAlt: Bitmap? = null
    /**
     * Top of the status icon row, recomputed on every layout change from the view's position on
     * screen.
     */
    private var iconTop = 0

    /**
     * fillPath covers the whole guide and is built once; outlinePath is rebuilt twice per drawn
     * frame from the current corners.
     */
    private var fillPath: Path? = null
    private var outlinePath: Path? = null
    /**
     * Inner rectangle that each tracked corner must lie outside of, toward its own corner, for the
     * document to count as aligned.
     */
    private var guideRect: Rect? = null

    /*
     * View state.
     */
    private var guideActive = false
    /**
     * Guide edges in view pixels, derived from the activity's alignment ratios on the first draw
     * and zero until then.
     */
    private var guideLeft = 0
    private var guideRight = 0
    private var guideTop = 0
    private var guideBottom = 0

    /*
     * Image state.
     */
    private var averageLuma = 0f
    private var focusScore = 0f

    // Camera mode as passed to setCameraMode (0, 1 or 2).
    private var mode = 0

    /*
     * Countdown timer. Access on the main thread or while synchronized.
     */
    private var countdownTimer: CountdownTimer? = null
    /**
     * Cleared after an accepted tap and in modes 0 and 2; only enableTouch and mode 1 set it
     * again.
     */
    private var touchEnabled = false
    /**
     * Position of the last ACTION_DOWN, compared with the ACTION_UP position to tell a tap from a
     * drag.
     */
    private var touchStart: Point? = null

    /*
     * Motion manager, created lazily. Access on the main thread or while
     * synchronized. When it reports the device as stable and averageLuma and
     * focusScore are good, the countdown timer is started.
     */
    private var motionManager: CameraMotionManager? = null

    /*
     * Countdown timer completion handler. Shows the captured hint, stops
     * motion tracking and notifies the activity on the main thread.
     */
    private val completionHandler: DepositModel.CompletionHandler = object : DepositModel.CompletionHandler {
        // Runs when the countdown finishes; the capture is reported with a null event, unlike the
        // tap path, which passes the touch event.
        override fun onComplete() {
            // The timer is cleared under the same lock onDraw uses, so later frames stop drawing
            // its digits.
            synchronized(this@CameraOverlay) {
                countdownTimer = null
            }
            applyCapturedHint()
            // Stopping the manager nulls it, so onDraw no longer creates a new countdown in mode 0
            // after this capture.
            stopMotionManager()
            val mainThreadExecutor = AppExecutors.getInstance().mainThread
            // The activity callback is posted to the main thread executor rather than run on the
            // timer's calling thread.
            mainThreadExecutor.execute { mCameraActivity.onFocusTouch(null, mode) }
        }
    }

    init {
        initialize(context)
    }

    /**
     * Reads resources, colors and icons once and registers the touch and layout listeners;
     * geometry that depends on the alignment ratios is left for the first onDraw.
     */
    private fun initialize(context: Context) {
        mCameraActivity = context as CameraActivity
        mSchema = UISchema.instance

        // Add the touch listener to the view.
        setOnTouchListener(this)
        currentMessage = ""
        guideActive = false
        // The mode starts at 1 without going through setCameraMode, so guideActive stays false and
        // no guide is drawn until setCameraMode is called.
        mode = 1
        touchStart = Point(0, 0)
        touchEnabled = true
        readyPrompt = mCameraActivity.resources.getString(R.string.f)
        largeTextSize = context.resources.getDimension(R.dimen.a).toInt()
        mediumTextSize = context.resources.getDimension(R.dimen.b).toInt()
        smallTextSize = context.resources.getDimension(R.dimen.c).toInt()
        density = mSchema.getDisplayDensity(context)
        // Outline stroke is 2 density units wide, for example 6 px at density 3.
        strokeWidth = 2 * density

        // Each status icon is 18 density units square and has an alternate bitmap that onDraw
        // shows when its metric fails.
        rightIconOne = VIPImageUtils.drawableToBitmap(mCameraActivity, R.drawable.u, (18 * density).toInt(), (18 * density).toInt())
        rightIconOneAlt = VIPImageUtils.drawableToBitmap(mCameraActivity, R.drawable.v, (18 * density).toInt(), (18 * density).toInt())
        rightIconTwo = VIPImageUtils.drawableToBitmap(mCameraActivity, R.drawable.n, (18 * density).toInt(), (18 * density).toInt())
        rightIconTwoAlt = VIPImageUtils.drawableToBitmap(mCameraActivity, R.drawable.o, (18 * density).toInt(), (18 * density).toInt())
        rightIconThree = VIPImageUtils.drawableToBitmap(mCameraActivity, R.drawable.q, (18 * density).toInt(), (18 * density).toInt())
        rightIconThreeAlt = VIPImageUtils.drawableToBitmap(mCameraActivity, R.drawable.r, (18 * density).toInt(), (18 * density).toInt())
        // The view size comes from the activity's alignment rectangle at construction; onMeasure
        // reports exactly this size, and later layout changes do not update it.
        viewWidth = mCameraActivity.alignmentRect.width()
        viewHeight = mCameraActivity.alignmentRect.height()
        textColor = ContextCompat.getColor(mCameraActivity, R.color.d)
        fillColor = ContextCompat.getColor(mCameraActivity, R.color.a)
        strokeColor = ContextCompat.getColor(mCameraActivity, R.color.b)
        shadowColor = ContextCompat.getColor(mCameraActivity, R.color.c)
        defaultDescription = context.getResources().getString(R.string.d)
        activeDescription = context.getResources().getString(R.string.l)
        capturedDescription = context.getResources().getString(R.string.k)
        // The content description starts at the default and is then switched by onDraw depending
        // on whether the document is aligned.
        setContentDescription(defaultDescription)
        // Recomputes iconTop after every layout, because the view's position on screen can change.
        addOnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            val marginHack = resources.getDimension(R.dimen.d).toInt()
            val screenLocation = IntArray(2)
            getLocationOnScreen(screenLocation)
            if (rightIconOne != null) {
                // For example, marginHack 40 px, an icon 36 px tall and a view at screen y 10 give
                // iconTop = 40 + 18 - 10 = 48.
                iconTop = (marginHack
                        + rightIconOne!!.height / 2
                        - screenLocation[1])
            }
        }
    }

    /**
     * All draws share one Paint, so each text draw must call a setup like this one first; the fill
     * and stroke drawing later in onDraw leaves a different color and style behind.
     */
    private fun applyTitlePaint() {
        paint?.alpha = 224
        paint?.style = Paint.Style.FILL
        paint?.color = textColor
        paint?.isAntiAlias = true
        paint?.typeface = typeface
        paint?.textAlign = Paint.Align.CENTER
        paint?.textSize = largeTextSize.toFloat()
        // A soft shadow offset by 1 px right and 1 px up, with a blur radius of 4 density units.
        paint?.setShadowLayer(4f * density, 1f, -1f, shadowColor)
    }

    private fun applySubtitlePaint() {
        paint?.alpha = 224
        paint?.style = Paint.Style.FILL
        paint?.color = textColor
        paint?.isAntiAlias = true
        paint?.typeface = typeface
        paint?.textAlign = Paint.Align.CENTER
        paint?.textSize = mediumTextSize.toFloat()
        paint?.setShadowLayer(4f * density, 1f, -1f, shadowColor)
    }

    /**
     * Unlike the title and subtitle setups, this sets no alpha and no shadow layer, so whatever an
     * earlier setup left on the paint still applies.
     */
    private fun applyCountdownPaint() {
        paint?.isAntiAlias = true
        paint?.typeface = typeface
        paint?.textAlign = Paint.Align.CENTER
        paint?.style = Paint.Style.FILL
        paint?.color = Color.YELLOW
        paint?.textSize = smallTextSize.toFloat()
    }

    /**
     * All-zero corners fail the positive-coordinate test in onDraw, so the guide reports
     * misalignment until new valid detections are blended in.
     */
    private fun resetCorners() {
        missedFrames = 0
        corners.topLeft.x = 0
        corners.topLeft.y = 0
        corners.topRight.x = 0
        corners.topRight.y = 0
        corners.bottomLeft.x = 0
        corners.bottomLeft.y = 0
        corners.bottomRight.x = 0
        corners.bottomRight.y = 0
    }

    /**
     * Shows the captured message with a 64-density-unit center icon; used both after an accepted
     * tap and when the countdown completes.
     */
    private fun applyCapturedHint() {
        currentMessage = mCameraActivity.resources.getString(R.string.m)
        centerIcon = VIPImageUtils.drawableToBitmap(mCameraActivity, R.drawable.s, (64 * density).toInt(), (64 * density).toInt())
        capturedShown = true
    }

    /**
     * Lazy load the CameraMotionManager. Start it.
     */
    private fun startMotionManager() {
        // The manager is created at most once while the field is non-null; stopMotionManager nulls
        // it so that the next start builds a new one.
        synchronized(this) {
            if (motionManager == null) {
                motionManager = CameraMotionManager(mCameraActivity)
            }
        }

        // Start the manager after a short delay.
        val mainLooper = Looper.getMainLooper()
        // The posted lambda reads the field when it runs, so a stop within the 500 ms delay leaves
        // it null and start is skipped.
        Handler(mainLooper).postDelayed({ motionManager?.start() }, 500)
    }

    /**
     * Stop the CameraMotionManager.
     */
    private fun stopMotionManager() {
        // Stops and clears the manager under the lock, so onDraw in mode 0 sees null and skips the
        // countdown logic.
        synchronized(this) {
            if (null != motionManager) {
                motionManager!!.stop()
            }
            motionManager = null
        }
    }

    val isGuideActive: Boolean
        get() = guideActive

    fun stopMotionTracking() {
        stopMotionManager()
    }

    /**
     * Acts only while a manager exists; after stopMotionManager has nulled it, this call does
     * nothing.
     */
    fun restartMotionIfIdle() {
        if (null != motionManager) {
            if (!motionManager!!.isRegistered()) {
                startMotionManager()
            }
        }
    }

    /**
     * Draws the status icons every frame, and the guide, outline, text and countdown only when the
     * guide is active and the image checks allow it. All of this happens inside one synchronized
     * block, and any exception is printed and swallowed.
     */
    override fun onDraw(canvas: Canvas) {
        try {
            // The first draw builds the paint, guide geometry and paths; they are never rebuilt,
            // so later size changes are not reflected.
            if (paint == null) {
                paint = Paint()
                guideLeft = (viewWidth * mCameraActivity.alignmentRatios.left).toInt()
                guideRight = (viewWidth * mCameraActivity.alignmentRatios.right).toInt()
                guideTop = (viewHeight * mCameraActivity.alignmentRatios.top).toInt()
                guideBottom = (viewHeight * mCameraActivity.alignmentRatios.bottom).toInt()
                guideRect = Rect()
                // The inner rectangle is inset 20% horizontally and 30% vertically; a guide from x
                // 0 to 1000 and y 0 to 500 gives left 200, right 800, top 150 and bottom 350.
                guideRect!!.left = guideLeft + ((guideRight - guideLeft) * 0.2).toInt()
                guideRect!!.top = guideTop + ((guideBottom - guideTop) * 0.3).toInt()
                guideRect!!.bottom = guideBottom - ((guideBottom - guideTop) * 0.3).toInt()
                guideRect!!.right = guideRight - ((guideRight - guideLeft) * 0.2).toInt()
                outlinePath = Path()
                fillPath = Path()
                fillPath!!.addRect(RectF(guideLeft.toFloat(), guideTop.toFloat(), guideRight.toFloat(), guideBottom.toFloat()), Path.Direction.CW)
                typeface = Typeface.create("Helvetica", Typeface.NORMAL)
                textMargin = (8.0 * density).toInt()
                // For example, viewHeight 1000, largeTextSize 48 and textMargin 24 place the text
                // baseline at y 572.
                textY = viewHeight / 2 + largeTextSize + textMargin
            }

            // Check stability and start or cancel the countdown.
            var isStableLongEnough = true
            synchronized(this) {
                if (mode == 0) {
                    if (null != motionManager) {
                        isStableLongEnough = motionManager!!.isStableLongEnough
                        // A countdown exists only while the device is stable long enough and luma
                        // and focus both pass; any lapse cancels and discards it, so the next good
                        // frame starts a fresh one.
                        if (isStableLongEnough && averageLuma >= 64 && focusScore >= 46) {
                            if (countdownTimer == null) {
                                countdownTimer = CountdownTimer(3, 750, completionHandler)
                            }
                        } else {
                            if (countdownTimer != null) {
                                countdownTimer!!.cancel()
                                countdownTimer = null
                            }
                        }
                    }
                }

                // Draw the luma, focus and stability indicators.
                var x = 0
                var y = 0
                if (null != rightIconOne) {
                    // Icons are laid out right to left with a 4-density-unit gap; at width 1080
                    // with density 2 and 36 px icons, the x positions are 1036, 992 and 948.
                    x = (viewWidth
                            - rightIconOne!!.width
                            - (4 * density).toInt())
                    y = iconTop
                    if (averageLuma >= 64) {
                        canvas.drawBitmap(rightIconOne!!, x.toFloat(), y.toFloat(), paint)
                    } else {
                        canvas.drawBitmap(rightIconOneAlt!!, x.toFloat(), y.toFloat(), paint)
                    }
                    x -= (rightIconOne!!.width
                            + (4 * density).toInt())
                }
                if (null != rightIconTwo) {
                    if (focusScore >= 46) {
                        canvas.drawBitmap(rightIconTwo!!, x.toFloat(), y.toFloat(), paint)
                    } else {
                        canvas.drawBitmap(rightIconTwoAlt!!, x.toFloat(), y.toFloat(), paint)
                    }
                    x -= (rightIconTwo!!.width
                            + (4 * density).toInt())
                }
                if (null != rightIconThree) {
                    if (isStableLongEnough) {
                        canvas.drawBitmap(rightIconThree!!, x.toFloat(), y.toFloat(), paint)
                    } else {
                        canvas.drawBitmap(rightIconThreeAlt!!, x.toFloat(), y.toFloat(), paint)
                    }
                }
                // When stable but the luma or focus check fails, drawing stops after the icons, so
                // no guide, text or countdown appears that frame.
                if (isStableLongEnough && (focusScore < 46 || averageLuma < 64)) {
                    return
                }

                // Is this a good, stable, usable photo?
                if (guideActive) {
                    var pointsOnGuideline = 0
                    // Each corner counts only if it is positive and lies outside guideRect toward
                    // its own corner; with the rectangle above, a top-left corner at (150, 100)
                    // counts and one at (250, 100) does not.
                    if (corners.topLeft.x > 0 && corners.topLeft.y > 0
                            && corners.topLeft.x <= guideRect!!.left
                            && corners.topLeft.y <= guideRect!!.top) {
                        ++pointsOnGuideline
                    }
                    if (corners.bottomLeft.x > 0 && corners.bottomLeft.y > 0
                            && corners.bottomLeft.x <= guideRect!!.left
                            && corners.bottomLeft.y >= guideRect!!.bottom) {
                        ++pointsOnGuideline
                    }
                    if (corners.topRight.x > 0 && corners.topRight.y > 0
                            && corners.topRight.x >= guideRect!!.right
                            && corners.topRight.y <= guideRect!!.top) {
                        ++pointsOnGuideline
                    }
                    if (corners.bottomRight.x > 0 && corners.bottomRight.y > 0
                            && corners.bottomRight.x >= guideRect!!.right
                            && corners.bottomRight.y >= guideRect!!.bottom) {
                        ++pointsOnGuideline
                    }

                    // Get the angles.
                    val topLeftAngle = VIPQuadrilateral.angleAt(corners.topLeft, corners.topRight, corners.bottomLeft)
                    val topRightAngle = VIPQuadrilateral.angleAt(corners.topRight, corners.topLeft, corners.bottomRight)
                    val bottomLeftAngle = VIPQuadrilateral.angleAt(corners.bottomLeft, corners.topLeft, corners.bottomRight)
                    val bottomRightAngle = VIPQuadrilateral.angleAt(corners.bottomRight, corners.topRight, corners.bottomLeft)
                    // On misalignment the description reverts to the default, and mode 1, or mode
                    // 0 without a running countdown, stops drawing here.
                    if (pointsOnGuideline != 4
                            || topLeftAngle < 85 || topLeftAngle > 95
                            || topRightAngle < 85 || topRightAngle > 95
                            || bottomRightAngle < 85 || bottomRightAngle > 95
                            || bottomLeftAngle < 85 || bottomLeftAngle > 95) {
                        setContentDescription(defaultDescription)
                        // Modes other than 0 and 1 get past this check, but the ready prompt below
                        // is drawn only in mode 0.
                        if (mode == 1 || mode == 0 && null == countdownTimer) {
                            return
                        }
                        if (mode == 0) {
                            applySubtitlePaint()
                            canvas.drawText(readyPrompt!!,
                                    viewWidth / 2.0f,
                                    textY.toFloat(),
                                    paint!!)
                        }
                    }
                    // Reached in mode 0 whenever a countdown exists, aligned or not, so the
                    // remaining count is drawn above the center line.
                    if (mode == 0 && countdownTimer != null) {
                        applyCountdownPaint()
                        canvas.drawText(String.format(Locale.US, "%d", countdownTimer!!.getRemaining()),
                                viewWidth / 2.0f,
                                viewHeight / 2.0f - textMargin,
                                paint!!)
                    }
                    // This repeats the alignment test of the failure branch with inverted bounds,
                    // so exactly one of the two branches applies per frame.
                    if (pointsOnGuideline == 4
                            && topLeftAngle >= 85 && topLeftAngle <= 95
                            && topRightAngle >= 85 && topRightAngle <= 95
                            && bottomRightAngle >= 85 && bottomRightAngle <= 95
                            && bottomLeftAngle >= 85 && bottomLeftAngle <= 95) {
                        if (mode == 0) {
                            setContentDescription(capturedDescription)
                        } else {
                            setContentDescription(activeDescription)
                        }
                        // The message is shown only while a countdown runs, the schema enables the
                        // border, or the captured hint is active.
                        if (currentMessage!!.length > 0) {
                            if (countdownTimer != null
                                    || mSchema.isBorderEnabled
                                    || capturedShown) {
                                applyTitlePaint()
                                canvas.drawText(currentMessage!!,
                                        viewWidth / 2.0f,
                                        textY.toFloat(),
                                        paint!!)
                            }
                        }
                        // The center icon is hidden while a countdown runs, so it does not overlap
                        // the digits drawn at the same center position.
                        if (centerIcon != null && countdownTimer == null) {
                            if (mSchema.isBorderEnabled || capturedShown) {
                                canvas.drawBitmap(centerIcon!!,
                                        viewWidth / 2.0f - centerIcon!!.width / 2.0f,
                                        viewHeight / 2.0f - centerIcon!!.height - textMargin,
                                        paint)
                            }
                        }
                        paint?.color = fillColor
                        paint?.style = Paint.Style.FILL
                        outlinePath?.reset()
                        outlinePath?.moveTo(corners.topLeft.x.toFloat(), corners.topLeft.y.toFloat())
                        outlinePath?.lineTo(corners.topRight.x.toFloat(), corners.topRight.y.toFloat())
                        outlinePath?.lineTo(corners.bottomRight.x.toFloat(), corners.bottomRight.y.toFloat())
                        outlinePath?.lineTo(corners.bottomLeft.x.toFloat(), corners.bottomLeft.y.toFloat())
                        outlinePath?.lineTo(corners.topLeft.x.toFloat(), corners.topLeft.y.toFloat())
                        outlinePath?.close()
                        // Clipping out the document quadrilateral makes the guide fill shade only
                        // the area around the document.
                        canvas.clipPath(outlinePath!!, Region.Op.DIFFERENCE)
                        canvas.drawPath(fillPath!!, paint!!)
                        paint?.color = strokeColor
                        paint?.style = Paint.Style.STROKE
                        paint?.strokeWidth = strokeWidth
                        // The outline is pushed outward by half the stroke width, so the stroke's
                        // inner edge sits on the document edge and is not removed by the clip.
                        val strokeHalfWidth = strokeWidth / 2.0f
                        outlinePath?.reset()
                        outlinePath?.moveTo(corners.topLeft.x - strokeHalfWidth, corners.topLeft.y - strokeHalfWidth)
                        outlinePath?.lineTo(corners.topRight.x + strokeHalfWidth, corners.topRight.y - strokeHalfWidth)
                        outlinePath?.lineTo(corners.bottomRight.x + strokeHalfWidth, corners.bottomRight.y + strokeHalfWidth)
                        outlinePath?.lineTo(corners.bottomLeft.x - strokeHalfWidth, corners.bottomLeft.y + strokeHalfWidth)
                        outlinePath?.lineTo(corners.topLeft.x - strokeHalfWidth, corners.topLeft.y - strokeHalfWidth)
                        outlinePath?.close()
                        canvas.drawPath(outlinePath!!, paint!!)
                    } else if (mode == 0 && null != countdownTimer) {
                        paint!!.color = Color.YELLOW
                        paint!!.textSize = smallTextSize.toFloat()
                        canvas.drawText(String.format(Locale.US, "%d", countdownTimer!!.getRemaining()),
                                viewWidth / 2.0f,
                                viewHeight / 2.0f - textMargin,
                                paint!!)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDraw(canvas)
    }

    /**
     * Ignores the measure specs and always reports the alignment rectangle size captured in
     * initialize.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(viewWidth, viewHeight)
    }

    /**
     * Consumes every touch event; an accepted tap disables touch, shows the captured hint and
     * hands the event and mode to the activity.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // The allowed finger travel in density units; at density 3, up to 36 px of movement on
        // each axis still counts as a tap.
        val TAP_THRESHOLD = 12
        if (!touchEnabled) {
            return true
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> if (null != touchStart) {
                touchStart!!.x = event.x.toInt()
                touchStart!!.y = event.y.toInt()
            }
            MotionEvent.ACTION_CANCEL -> if (null != touchStart) {
                touchStart!!.x = 0
                touchStart!!.y = 0
            }
            MotionEvent.ACTION_UP -> {
                // The tap must start strictly inside the guide edges; those edges are zero before
                // the first draw, so no tap can qualify until then.
                if (touchStart!!.x > guideLeft
                        && touchStart!!.x < guideRight
                        && touchStart!!.y > guideTop
                        && touchStart!!.y < guideBottom
                        && Math.abs(touchStart!!.x - event.x.toInt()) <= TAP_THRESHOLD * density
                        && Math.abs(touchStart!!.y - event.y.toInt()) <= TAP_THRESHOLD * density) {
                    // Touch stays off after one accepted tap until enableTouch or
                    // setCameraMode(1), which prevents repeated captures.
                    touchEnabled = false
                    applyCapturedHint()
                    performClick()
                    mCameraActivity.onFocusTouch(event, mode)
                }
            }
        }
        return true
    }

    /**
     * Returns true whatever the base implementation reports, after letting it run its default
     * click handling.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    fun enableTouch() {
        touchEnabled = true
    }

    /**
     * Set the camera operation mode (0, 1 or 2).
     *
     * @param mode the new mode
     */
    fun setCameraMode(mode: Int) {
        // Applies the per-mode guide, message, icon, touch and motion settings, then stores the
        // mode, clears the captured flag, cancels any countdown and redraws.
        when (mode) {
            2 -> {
                // Leaving mode 0 for mode 2 keeps the guide and message visible; coming from any
                // other mode clears them.
                if (this.mode != 0) {
                    guideActive = false
                    currentMessage = ""
                }
                touchEnabled = false
                stopMotionManager()
            }
            1 -> {
                // Guide on, touch on, no motion tracking.
                guideActive = true
                currentMessage = mCameraActivity.resources.getString(R.string.l)
                centerIcon = VIPImageUtils.drawableToBitmap(mCameraActivity, R.drawable.aa, (64 * density).toInt(), (64 * density).toInt())
                touchEnabled = true
                stopMotionManager()
            }
            0 -> {
                // Guide on, touch off, motion tracking started.
                guideActive = true
                currentMessage = mCameraActivity.resources.getString(R.string.k)
                centerIcon = VIPImageUtils.drawableToBitmap(mCameraActivity, R.drawable.s, (64 * density).toInt(), (64 * density).toInt())
                touchEnabled = false
                startMotionManager()
            }
        }
        // Stored for any integer; a value other than 0, 1 or 2 changes none of the guide, touch or
        // motion settings.
        this.mode = mode
        capturedShown = false
        // Any running countdown is discarded under the lock, so a mode change never finishes a
        // capture started in the previous mode.
        synchronized(this) {
            if (countdownTimer != null) {
                countdownTimer!!.cancel()
                countdownTimer = null
            }
        }
        invalidate()
    }

    /**
     * Blend a new detection into the tracked corners and store the image metrics.
     *
     * @param pointTL     detected top left corner
     * @param pointTR     detected top right corner
     * @param pointBL     detected bottom left corner
     * @param pointBR     detected bottom right corner
     * @param averageLuma from live preview
     * @param focusScore  from live preview
     */
    fun updateDetection(pointTL: Point, pointTR: Point, pointBL: Point, pointBR: Point, averageLuma: Float, focusScore: Float) {
        // Each valid detection is blended half and half with the previous corners, which damps
        // frame-to-frame jitter.
        val cumulativeRatio = 0.5f
        // A single zero or negative coordinate marks the whole frame as a miss, and corners reset
        // only on the sixth consecutive miss.
        if (pointTL.x <= 0 || pointBL.x <= 0 || pointTR.x <= 0 || pointBR.x <= 0
                || pointTL.y <= 0 || pointBL.y <= 0 || pointTR.y <= 0 || pointBR.y <= 0) {
            ++missedFrames
            if (missedFrames > 5) {
                resetCorners()
            }
        } else {
            // For example, a stored x of 100 and a detected x of 200 give 150, and after the next
            // detection of 200, 175; values are truncated to Int.
            corners.topLeft.x = ((corners.topLeft.x * cumulativeRatio) + (pointTL.x * (1 - cumulativeRatio))).toInt()
            corners.topLeft.y = ((corners.topLeft.y * cumulativeRatio) + (pointTL.y * (1 - cumulativeRatio))).toInt()
            corners.topRight.x = ((corners.topRight.x * cumulativeRatio) + (pointTR.x * (1 - cumulativeRatio))).toInt()
            corners.topRight.y = ((corners.topRight.y * cumulativeRatio) + (pointTR.y * (1 - cumulativeRatio))).toInt()
            corners.bottomLeft.x = ((corners.bottomLeft.x * cumulativeRatio) + (pointBL.x * (1 - cumulativeRatio))).toInt()
            corners.bottomLeft.y = ((corners.bottomLeft.y * cumulativeRatio) + (pointBL.y * (1 - cumulativeRatio))).toInt()
            corners.bottomRight.x = ((corners.bottomRight.x * cumulativeRatio) + (pointBR.x * (1 - cumulativeRatio))).toInt()
            corners.bottomRight.y = ((corners.bottomRight.y * cumulativeRatio) + (pointBR.y * (1 - cumulativeRatio))).toInt()
            missedFrames = 0
        }
        // Luma and focus are stored even for missed frames, so the status icons keep tracking the
        // live preview.
        this.averageLuma = averageLuma
        this.focusScore = focusScore
    }

    companion object
}
