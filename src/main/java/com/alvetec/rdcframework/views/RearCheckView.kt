/*
 * Draws the back of a check as a landscape card whose contents run sideways. onDraw paints the
 * paper and border, rotates the canvas 90 degrees, then draws four guide lines, two fixed labels,
 * a signature and an endorsement. advanceAnimationState cycles animationState through NORMAL,
 * STEP1 and STEP2: STEP1 reveals the signature letter by letter and STEP2 reveals the endorsement.
 * animationRunnable runs on a main-thread handler; every charDelay milliseconds it redraws and
 * advances the shared charIndex until displayedText is used up. Text sizes and line spacing are
 * taken from the measured size on the first onDraw only.
 */
package com.alvetec.rdcframework.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.Typeface.NORMAL
import android.graphics.Typeface.create
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.model.CameraInstructionStates
import com.alvetec.rdcframework.model.DepositModel

class RearCheckView : View {
    /**
     * Stays null until the first onDraw, which uses it as the flag for one-time setup of paints,
     * bounds and sizes.
     */
    private var paint: Paint? = null
    /**
     * While this is null, drawSignature and drawEndorsement return without drawing.
     */
    private var textPaint: TextPaint? = null
    private var bounds: Rect? = null

    // signature text is animated per character
    lateinit var endorsement: String
    lateinit var signature: String
    lateinit var mHandler: Handler

    private var viewHeight = 0
    private var viewWidth = 0

    private var helveticaTypeface: Typeface? = null
    private var cursiveTypeface: Typeface? = null
    private var casualTypeface: Typeface? = null

    private var inkColor = 0
    private var backgroundColor = 0
    private var lineColor = 0
    private var labelColor = 0
    private var strokeWidth = 0f

    private var labelTextSize = 0f
    private var endorsementTextSize = 0f
    private var signatureTextSize = 0f
    var mLineSpacing:Float = 0f
    var padding: Float = 0f

    /**
     * Number of characters revealed so far. advanceAnimationState resets it to 0 and
     * animationRunnable raises it by one per tick, so it can end one past the length of
     * displayedText.
     */
    private var charIndex = 0
    /**
     * Text that the running animation is revealing; animationRunnable stops reposting once
     * charIndex reaches its length.
     */
    private var displayedText = ""

    /**
     * Milliseconds between revealed characters.
     */
    private val charDelay = 50

    var animationState: CameraInstructionStates = CameraInstructionStates.INSTRUCTION_STATE_NORMAL

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        val config = UISchema.instance
        val cfg = DepositModel.getInstance()

        // Bound to the main looper, so animationRunnable and its invalidate call run on the UI
        // thread.
        mHandler = Handler(Looper.getMainLooper())

        labelColor = Color.LTGRAY

        backgroundColor = ContextCompat.getColor(context, R.color.h)
        lineColor = Color.LTGRAY
        inkColor = ContextCompat.getColor(context, R.color.f)

        helveticaTypeface = create("Helvetica", NORMAL)
        cursiveTypeface = create("cursive", NORMAL)
        casualTypeface = create("casual", NORMAL)

        signature = resources.getString(R.string.E);
        // Uses the first endorsement name from DepositModel when there is one, otherwise a string
        // resource.
        endorsement = String.format(
            "%s",
            if (!cfg.getEndorsementNames().isEmpty()) cfg.getEndorsementNames()[0] else context.resources.getString(
                R.string.D))

        // One unit scaled by the value getDisplayDensity returns.
        strokeWidth = 1f * config.getDisplayDensity(context)
    }

    // draw endorsement text animated per character
    fun drawEndorsement(canvas: Canvas, offsetX: Float, offsetY: Float) {
        val paint = textPaint ?: return
        paint.color = inkColor
        paint.typeface = casualTypeface
        paint.textSize = endorsementTextSize

        canvas.save()
        // The translation places the field, since drawAnimatedText always draws from (0, 0).
        canvas.translate(offsetX, offsetY)
        // Only STEP2 animates the endorsement; every other state draws it whole.
        drawAnimatedText(animationState == CameraInstructionStates.INSTRUCTION_STATE_STEP2, paint, endorsement, canvas)
        canvas.restore()
    }

    fun drawSignature(canvas: Canvas, offsetX: Float, offsetY: Float) {
        val paint = textPaint ?: return
        paint.color = inkColor
        paint.typeface = cursiveTypeface
        paint.textSize = signatureTextSize


        // The clamp keeps substring in range. For a 5-character signature, the tick with charIndex
        // 5 stops reposting but still raises charIndex to 6, and substring(0, 6) would throw.
        if (animationState == CameraInstructionStates.INSTRUCTION_STATE_STEP1) {
            displayedText = signature
            if (charIndex > displayedText.length) {
                charIndex = displayedText.length
            }
            canvas.drawText(displayedText.substring(0, charIndex), offsetX, offsetY, paint)
        }
        else {
            // Outside STEP1 the signature is shown whole, including during STEP2 while the
            // endorsement animates.
            canvas.drawText(signature, offsetX, offsetY, paint)
        }



    }

    fun advanceAnimationState() {
        // Any other CameraInstructionStates value leaves the state unchanged.
        when (animationState) {
            CameraInstructionStates.INSTRUCTION_STATE_NORMAL -> animationState =
                CameraInstructionStates.INSTRUCTION_STATE_STEP1
            CameraInstructionStates.INSTRUCTION_STATE_STEP1 -> animationState =
                CameraInstructionStates.INSTRUCTION_STATE_STEP2
            CameraInstructionStates.INSTRUCTION_STATE_STEP2 -> animationState =
                CameraInstructionStates.INSTRUCTION_STATE_NORMAL
            else -> {}
        }
        // Every call restarts the reveal from the first character, and cancelling pending ticks
        // keeps only one tick chain alive.
        charIndex = 0
        mHandler.removeCallbacks(animationRunnable)

        // NORMAL shows both texts complete, so it needs no ticks.
        if (animationState != CameraInstructionStates.INSTRUCTION_STATE_NORMAL)
            mHandler.postDelayed(animationRunnable, 0)
    }


    // estimate milliseconds for running animations
    val animationTime: Int
        get() {
            // Example: a 19-character endorsement and a 10-character signature give (19 + 1) * 50
            // = 1000 ms; the +1 covers the last tick, which only redraws.
            val maxLen =
                (if (endorsement.length > signature.length) endorsement else signature).length + 1
            return maxLen * charDelay
        }

    /**
     * Run the (typewriter) animation.
     */
    private val animationRunnable: Runnable = object : Runnable {
        override fun run() {
            // onDraw runs after run returns, so the redraw sees the incremented charIndex.
            invalidate()
            // Reposting stops once charIndex reaches the length, but the increment below still
            // runs and leaves charIndex one past it.
            if (charIndex < displayedText.length) mHandler.postDelayed(this, charDelay.toLong())
            charIndex++
        }
    }

    /**
     * Render text split into words, wrapping at 90% of the view height, and
     * draw it at the canvas origin. When animate is set, only the first
     * charIndex characters are drawn, giving a typewriter effect.
     */
    fun drawAnimatedText(
        animate: Boolean,
        textPaint: TextPaint,
        text: String,
        canvas: Canvas
    ) {
        val words: Array<String>
        // The runnable's stop test reads displayedText, which holds the text being animated;
        // during STEP1 it keeps the signature set by drawSignature.
        if (animate || animationState != CameraInstructionStates.INSTRUCTION_STATE_STEP1) displayedText = text
        var lineHeight = 0
        var lineLength = 0
        var charCount = 0
        // Trailing empty pieces are dropped, but doubled spaces leave empty words that still
        // advance by one space.
        words = text.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        for (word in words) {
            // After rotation the text runs along the view's height, so it wraps at 90% of the
            // height. An overflowing word moves down one mLineSpacing, which on screen is the next
            // guide line to the left.
            if (lineLength + textPaint.measureText(word) > viewHeight * 0.9f) {
                lineHeight += mLineSpacing.toInt()
                lineLength = 0
            }
            for (i in word.toCharArray()) {
                // The test comes before drawing, so charIndex + 1 characters show. With "Pay to"
                // and charIndex 2, "Pay" is drawn and the loop breaks at "t". The break only
                // leaves this word; each later word breaks at its first character.
                if (charIndex < charCount && animate) break

                canvas.drawText(i.toString(), lineLength.toFloat(), lineHeight.toFloat(), textPaint)
                lineLength += textPaint.measureText(i.toString()).toInt()
                charCount++
            }
            // Spaces are counted in charCount so it stays in step with the character positions of
            // displayedText.
            canvas.drawText(" ", lineLength.toFloat(), lineHeight.toFloat(), textPaint)
            lineLength += textPaint.measureText(" ").toInt()
            charCount++
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Sizes are computed once from the measured size on the first draw. Example: a width of
        // 690 gives a height of 300, so label 10.5, endorsement 18, signature 36 and line spacing
        // 34.5.
        if (paint == null) {
            paint = Paint()
            textPaint = TextPaint()
            bounds = Rect(0, 0, viewWidth, viewHeight)
            labelTextSize = viewHeight * 0.035f
            endorsementTextSize = viewHeight * 0.06f
            signatureTextSize = viewHeight * 0.12f
            mLineSpacing = viewWidth * 0.05f
        }

        val paint = this.paint

        paint?.run {
            // Clear the image border and fill it with the paper color
            style = Paint.Style.FILL
            color = backgroundColor
            canvas.drawRect(bounds!!, paint)

            style = Paint.Style.STROKE
            // Set the border color and thickness
            color = Color.DKGRAY
            strokeWidth = this@RearCheckView.strokeWidth
            canvas.drawRect(bounds!!, paint)

            // rotate canvas by 90 degrees
            canvas.rotate(90f)

            // Draw the lines on the paper image
            style = Paint.Style.STROKE
            color = lineColor
            strokeWidth = this@RearCheckView.strokeWidth
            // With a width of 690, the four lines sit at screen x 634.8, 600.3, 565.8 and 531.3,
            // each running from 2% to 98% of the height.
            var offset = -(viewWidth * 0.92f)
            canvas.drawLine(
                (viewHeight * 0.02f), offset, ((viewHeight * 0.98).toInt()).toFloat(), offset,
                paint
            )
            offset += mLineSpacing
            canvas.drawLine(
                viewHeight * 0.02f, offset, ((viewHeight * 0.98).toInt()).toFloat(), offset,
                paint
            )
            offset += mLineSpacing
            canvas.drawLine(
                viewHeight * 0.02f, offset, ((viewHeight * 0.98).toInt()).toFloat(), offset,
                paint
            )
            offset += mLineSpacing
            canvas.drawLine(
                viewHeight * 0.02f, offset, ((viewHeight * 0.98).toInt()).toFloat(), offset,
                paint
            )
        }

        // Draw the rear endorsement field instruction label
        textPaint?.run {
            style = Paint.Style.FILL
            color = labelColor
            isAntiAlias = true
            typeface = helveticaTypeface
            textSize = labelTextSize
            canvas.drawText(
                "ENDORSE CHECK HERE",
                viewHeight * 0.02f,
                -(viewWidth * 0.98f),
                this
            )
            canvas.drawText(
                "DO NOT WRITE, SIGN, OR STAMP BELOW THIS LINE",
                (viewHeight/2.0f)-measureText("DO NOT WRITE, SIGN, OR STAMP BELOW THIS LINE")/2.0f,
                -(viewWidth*0.75f),
                this
            )

            val offset = -(viewWidth * 0.92f)
            // Each field starts half a text size in from the 2% margin, and the 15% padding shifts
            // its baseline just off its guide line.
            val signatureX = signatureTextSize.let { it * .5f + viewHeight * 0.02f }
            signatureTextSize.let { it * .15f }.also { padding = it }
            drawSignature(canvas, signatureX, offset-padding)

            val endorsementX = endorsementTextSize.let { it * .5f + viewHeight * 0.02f }
            endorsementTextSize.let { it * .15f }.also { padding = it }
            // The endorsement sits on the second guide line and the signature on the first.
            drawEndorsement(canvas, endorsementX, offset+mLineSpacing-padding)


        }


        super.onDraw(canvas)
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing pending ticks first prevents a second tick chain on reattach. charIndex is not
        // reset, so an interrupted reveal resumes where it stopped.
        mHandler.removeCallbacks(animationRunnable)
        if (animationState != CameraInstructionStates.INSTRUCTION_STATE_NORMAL)
            mHandler.post(animationRunnable)
    }

    override fun onDetachedFromWindow() {
        // Stops the ticks so the handler no longer invalidates a detached view.
        mHandler.removeCallbacks(animationRunnable)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        // The height is always width / 2.3 and the height spec is ignored; a width of 690 gives a
        // height of 300.
        viewHeight = (viewWidth / 2.3f).toInt()
        setMeasuredDimension(viewWidth, viewHeight)
    }
}
