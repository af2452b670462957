/*
 * Draws a sample front of a check as an instruction picture: printed labels, lines, sample
 * handwriting, an optional watermark and logo, and highlights chosen by animationState. The
 * constructors set preview and then call initialize, which picks colors and typefaces and formats
 * today's date once. onMeasure fixes the height from the width. The first onDraw uses that size to
 * compute every rect, line position and text size and to load the bitmaps, and later draws reuse
 * these values. On each draw, setPaintColor recolors each handwritten field and setHighlights
 * fills field rects, and both work through the one shared paint.
 */
package com.alvetec.rdcframework.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.model.CameraInstructionStates
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FrontCheckView : View {

    private lateinit var appContext: Context

    private lateinit var schema: UISchema

    /**
     * Stays null until the first onDraw. Its null state is what triggers the one-time geometry and
     * bitmap setup, so setting it back to null would make the next draw recompute everything.
     */
    private var paint: Paint? = null

    /**
     * Set only by onMeasure. The first onDraw bakes width and height into all rects and sizes, so
     * a later size change does not move anything that is drawn.
     */
    private var width = 0

    private var height = 0

    /**
     * Covers the whole view and is used for both the filled background and the border.
     */
    private var frameRect: Rect? = null

    private var bottomRect: Rect? = null

    private var payeeRect: Rect? = null //All rects needed for highlighting instruction fields

    private var amountRect: Rect? = null

    private var amountLeftRect: Rect? = null

    private var signatureRect: Rect? = null

    private var dateRect: Rect? = null

    /**
     * The stroked box around the numeric amount. No highlight code uses it.
     */
    private var amountBoxRect: Rect? = null

    /**
     * The three baselines sit at fixed fractions of the height: amount at .45, dollars at .6 and
     * signature at .85.
     */
    private var amountLineY = 0f

    private var dollarLineY = 0f

    private var signatureLineY = 0f

    private var textUnit = 0f

    private var smallTextSize = 0f

    private var largeTextSize = 0f

    private var offsetUnit = 0f

    private var leftMargin = 0f

    private var signatureTextSize = 0f

    private var rightEdge = 0f

    private var dividerX = 0f

    private var lineGap = 0f

    /**
     * Scratch value that onDraw reassigns many times (0.15 offsetUnit, 5 textUnit, 1.5 textUnit,
     * 0.2 largeTextSize). Each use depends on the assignment just before it, so reordering steps
     * shifts positions.
     */
    private var spacing = 0f

    /**
     * Formatted once in initialize, so it keeps the date the view was created on.
     */
    private var dateText: String? = null

    private var fillColor = 0

    private var textColor = 0

    private var strokeColor = 0

    private var strokeWidth = 0f

    private var casualTypeface: Typeface? = null

    private var cursiveTypeface: Typeface? = null

    private var helveticaTypeface: Typeface? = null

    /**
     * Changing this does not request a redraw on its own. The new state shows on the next draw
     * that something else triggers.
     */
    var animationState = CameraInstructionStates.INSTRUCTION_STATE_NORMAL

    /**
     * Assigned by each constructor before initialize runs, because initialize reads it to choose
     * colors.
     */
    private var preview: Boolean

    /**
     * Both bitmaps stay null if loading throws. The logo also stays null in preview mode or when
     * the schema has no footerBitmap.
     */
    private var watermarkBitmap: Bitmap? = null

    private var logoBitmap: Bitmap? = null

    constructor(context: Context, preview: Boolean) : super(context) {
        this.preview = preview
        initialize(context)
    }

    @SuppressLint("ResourceType")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Reads the first attribute of the styleable as the preview flag, with false when it is
        // absent. The array is recycled before initialize runs.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.l0)
        preview = typedArray.getBoolean(0, false)
        typedArray.recycle()
        initialize(context)
    }

    /**
     * Colors follow the preview value at this moment. setPreview later does not redo them.
     */
    private fun initialize(context: Context) {
        appContext = context
        schema = UISchema.instance
        textColor = if (preview) Color.BLACK else Color.DKGRAY
        fillColor = if (preview) Color.WHITE else ContextCompat.getColor(context, R.color.e)
        strokeColor = if (!preview) Color.LTGRAY else Color.BLACK
        // One density unit, which is about 1 dp. The STEP4 border uses three times this width.
        strokeWidth = 1f * schema.getDisplayDensity(context)
        helveticaTypeface = Typeface.create("Helvetica", Typeface.NORMAL)
        casualTypeface = Typeface.create("casual", Typeface.NORMAL)
        cursiveTypeface = Typeface.create("cursive", Typeface.NORMAL)
        // Locale.US and the M/d/yyyy pattern fix the order and digits whatever the device locale
        // is, with no leading zeros on month or day.
        val myCal = Calendar.getInstance(Locale.getDefault())
        dateText =
            SimpleDateFormat("M/d/yyyy", Locale.US).format(myCal.time)
    }

    /**
     * Called after all text is drawn, so the filled rects in R.color.g paint over the text beneath
     * them. The paint style is FILL at that point. Afterwards the color is set to R.color.f, which
     * the watermark and logo draws then inherit. States not listed draw no highlight.
     */
    private fun setHighlights(canvas: Canvas) {
        paint?.let { nonNullPaint ->
            when(animationState) {
                CameraInstructionStates.INSTRUCTION_STATE_STEP1 -> {
                    nonNullPaint.color = ContextCompat.getColor(appContext, R.color.g)
                    payeeRect?.let { field ->
                        canvas.drawRect(field, nonNullPaint)
                    }
                }
                CameraInstructionStates.INSTRUCTION_STATE_STEP2 -> {
                    nonNullPaint.color = ContextCompat.getColor(appContext, R.color.g)
                    amountLeftRect?.let { field ->
                        canvas.drawRect(field, nonNullPaint)
                    }
                    amountRect?.let { field ->
                        canvas.drawRect(field, nonNullPaint)
                    }
                }
                // The only state that highlights bottomRect, and it also covers payee, both amount
                // fields and the signature.
                CameraInstructionStates.INSTRUCTION_STATE_BW_PREVIEW_2 -> {
                    nonNullPaint.color = ContextCompat.getColor(appContext, R.color.g)
                    signatureRect?.let { field ->
                        canvas.drawRect(field, nonNullPaint)
                    }
                    amountLeftRect?.let { field ->
                        canvas.drawRect(field, nonNullPaint)
                    }
                    amountRect?.let { field ->
                        canvas.drawRect(field, nonNullPaint)
                    }
                    payeeRect?.let { field ->
                        canvas.drawRect(field, nonNullPaint)
                    }
                    bottomRect?.let { field ->
                        canvas.drawRect(field, nonNullPaint)
                    }
                }
                CameraInstructionStates.INSTRUCTION_STATE_STEP3 -> {
                    nonNullPaint.color = ContextCompat.getColor(appContext, R.color.g)
                    signatureRect?.let { field ->
                        canvas.drawRect(field, nonNullPaint)
                    }
                    dateRect?.let { field ->
                        canvas.drawRect(field, nonNullPaint)
                    }
                }
                else -> {}
            }
            nonNullPaint.color = ContextCompat.getColor(appContext, R.color.f)
        }
    }

    /**
     * First resets the color to R.color.f on every call, so a red set for one field never carries
     * over to the next. Then red marks the fields the current step points at. Any state not
     * listed, such as INSTRUCTION_STATE_NORMAL, leaves every field in R.color.f.
     */
    private fun setPaintColor(currentField: FrontInstructionField) {
        paint?.let {  nonNullPaint ->
            nonNullPaint.color = ContextCompat.getColor(appContext, R.color.f)
            when(animationState) {
                CameraInstructionStates.INSTRUCTION_STATE_STEP1 -> {
                    if (currentField == FrontInstructionField.PAYEE) {
                        nonNullPaint.color = Color.RED
                    }
                }
                CameraInstructionStates.INSTRUCTION_STATE_STEP2 -> {
                    if (currentField == FrontInstructionField.AMT) {
                        nonNullPaint.color = Color.RED
                    }
                }
                CameraInstructionStates.INSTRUCTION_STATE_STEP3 -> {
                    if (currentField == FrontInstructionField.SIGNATURE || currentField == FrontInstructionField.DATE) {
                        nonNullPaint.color = Color.RED
                    }
                }
                // In these two states all four handwritten fields are drawn in black.
                CameraInstructionStates.INSTRUCTION_STATE_BW_PREVIEW_1,
                CameraInstructionStates.INSTRUCTION_STATE_BW_NORMAL -> {
                    if (currentField == FrontInstructionField.AMT || currentField == FrontInstructionField.DATE || currentField == FrontInstructionField.PAYEE || currentField == FrontInstructionField.SIGNATURE) {
                        nonNullPaint.color = Color.BLACK
                    }
                }
                // Date is drawn in black while amount, payee and signature are drawn in red.
                CameraInstructionStates.INSTRUCTION_STATE_BW_PREVIEW_2 -> {
                    if (currentField == FrontInstructionField.AMT || currentField == FrontInstructionField.PAYEE || currentField == FrontInstructionField.SIGNATURE) {
                        nonNullPaint.color = Color.RED
                    } else if (currentField == FrontInstructionField.DATE) {
                        nonNullPaint.color = Color.BLACK
                    }
                }
                else -> {}
            }
        }
    }

    override fun onDraw(canvas: Canvas) {

        // One-time setup that relies on onMeasure having already set width and height. If the
        // width is 0, every rect is empty. Example with width 920 and height 400: lineGap 16,
        // smallTextSize 20, textUnit 24, largeTextSize 32, offsetUnit 40, signatureTextSize 48,
        // amountLineY 180, dollarLineY 240, signatureLineY 340, leftMargin 27.6, rightEdge 901.6.
        if (paint == null) {
            paint = Paint()
            frameRect = Rect(0, 0, width, height)
            lineGap = height * .04f
            smallTextSize = height * .05f
            textUnit = height * .06f
            largeTextSize = height * .08f
            offsetUnit = height * .1f
            signatureTextSize = height * .12f
            amountLineY = height * .45f
            dollarLineY = height * .6f
            signatureLineY = height * .85f
            leftMargin = width * .03f
            rightEdge = width * .98f
            // The amount column starts four offset units left of the right edge. In the example,
            // 901.6 − 160 = 741.6.
            dividerX = rightEdge - 4 * offsetUnit
            spacing = 0.15f * offsetUnit
            // The box is one offsetUnit plus spacing tall and ends spacing below the amount line.
            // In the example, with spacing 6: left 741, top 186 − 40 − 6 = 140, right 901, bottom
            // 186.
            amountBoxRect = Rect(
                dividerX.toInt(),
                ((amountLineY + spacing).toInt() - offsetUnit - spacing).toInt(),
                rightEdge.toInt(),
                (amountLineY + spacing).toInt()
            )
            // Five text units, so the payee rect starts where the payee line starts. In the
            // example, 27.6 + 120 gives left 147.
            spacing = 5f * textUnit
            payeeRect = Rect(
                (leftMargin + spacing).toInt(),
                (amountLineY - largeTextSize).toInt(),
                (width * .7f).toInt(),
                amountLineY.toInt()
            )
            amountRect = Rect(
                dividerX.toInt(),
                (amountLineY - largeTextSize).toInt(),
                rightEdge.toInt(),
                amountLineY.toInt()
            )
            amountLeftRect = Rect(
                leftMargin.toInt(),
                (dollarLineY - largeTextSize).toInt(),
                dividerX.toInt(),
                dollarLineY.toInt()
            )
            // Covers the right half of the view, from one offsetUnit above the signature line down
            // to that line.
            signatureRect = Rect(
                (width * .5f).toInt(),
                (signatureLineY - offsetUnit).toInt(),
                rightEdge.toInt(),
                signatureLineY.toInt()
            )
            // Sits on the date line at 22% of the height and is one largeTextSize tall. In the
            // example the rect is 570, 56, 741, 88.
            dateRect = Rect(
                (width * .62f).toInt(),
                ((height * .22f).toInt() - largeTextSize).toInt(),
                dividerX.toInt(),
                (height * .22f).toInt()
            )
            // A strip from 9% to 71% of the width and from 88% to 97% of the height.
            bottomRect = Rect(
                (width * .09f).toInt(),
                (height * .88f).toInt(),
                (width * .71f).toInt(),
                (height * .97f).toInt()
            )

            try {
                // First decodes only the bounds to get the aspect ratio, then decodes fully and
                // scales to 60% of the view width while keeping that ratio. For example, a 300×100
                // image has ratio 3 and becomes 552×184 on a 920-wide view.
                var options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeResource(
                    appContext.resources, R.drawable.w, options
                )
                val imageHeight: Int = options.outHeight
                val imageWidth: Int = options.outWidth
                val imageRatio = imageWidth.toFloat() / imageHeight.toFloat()
                val watermarkMaxWidth = width * .6f
                val watermarkMaxHeight = watermarkMaxWidth / imageRatio

                watermarkBitmap = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(appContext.resources, R.drawable.w),
                    watermarkMaxWidth.toInt(),
                    watermarkMaxHeight.toInt(),
                    false
                )

                // The logo is built only when preview is false at first draw. It is scaled to 15%
                // of the width while keeping its ratio.
                if (!preview) {
                    schema.footerBitmap?.let { nonNullLogo ->
                        val logoImageRatio = nonNullLogo.getWidth().toFloat() / nonNullLogo.getHeight().toFloat()
                        val logoImageWidth = width * .15f
                        val logoImageHeight = logoImageWidth / logoImageRatio
                        logoBitmap = Bitmap.createScaledBitmap(
                            nonNullLogo,
                            logoImageWidth.toInt(),
                            logoImageHeight.toInt(),
                            false
                        )
                    }
                }
            } catch (ex: Exception) {
                // On any exception the bitmaps that were not yet assigned stay null, and the draw
                // code skips null bitmaps.
                ex.printStackTrace();
            }
        }
        // Layers are drawn in order, and each one paints over the earlier ones: background,
        // border, lines, printed text, handwritten text, highlights, then bitmaps.
        paint?.let {  nonNullPaint ->
            nonNullPaint.style = Paint.Style.FILL
            nonNullPaint.color = if (preview) Color.WHITE else fillColor
            canvas.drawRect(frameRect!!, nonNullPaint)
            nonNullPaint.style = Paint.Style.STROKE
            // STEP4 draws a green border at three times the stroke width. Every other state draws
            // a dark gray border at the normal width.
            when(animationState) {
                CameraInstructionStates.INSTRUCTION_STATE_STEP4 -> {
                    nonNullPaint.color = Color.GREEN
                    nonNullPaint.strokeWidth = (strokeWidth) * 3
                    canvas.drawRect(frameRect!!, nonNullPaint)
                }
                else -> {
                    nonNullPaint.color = Color.DKGRAY
                    nonNullPaint.strokeWidth = strokeWidth
                    canvas.drawRect(frameRect!!, nonNullPaint)
                }
            }

            nonNullPaint.style = Paint.Style.STROKE
            nonNullPaint.color = strokeColor
            nonNullPaint.strokeWidth = strokeWidth
            spacing = textUnit * 5
            // The payee line spans the same x range as payeeRect, from leftMargin plus 5 textUnits
            // to 70% of the width.
            canvas.drawLine(
                leftMargin + spacing,
                amountLineY,
                (width * .7).toInt().toFloat(),
                amountLineY,
                nonNullPaint
            )
            // Ends at the same x as dividerX, so the amount-in-words line stops where the amount
            // column begins.
            canvas.drawLine(
                leftMargin,
                dollarLineY,
                (rightEdge - 4 * offsetUnit).toInt().toFloat(),
                dollarLineY,
                nonNullPaint
            )
            // The memo line starts 1.5 text units right of the "For" label and ends at 40% of the
            // width. The signature line runs from 50% of the width to rightEdge.
            spacing = textUnit * 1.5f
            canvas.drawLine(
                leftMargin + spacing,
                signatureLineY,
                (width * .4).toInt().toFloat(),
                signatureLineY,
                nonNullPaint
            )
            canvas.drawLine(
                width * .5f,
                signatureLineY,
                rightEdge.toInt().toFloat(),
                signatureLineY,
                nonNullPaint
            )
            canvas.drawRect(amountBoxRect!!, nonNullPaint)
            // The date line lies at the same y as the bottom of dateRect.
            canvas.drawLine(width * .62f, height * .22f, dividerX, height * .22f, nonNullPaint)
            nonNullPaint.style = Paint.Style.FILL
            nonNullPaint.color = if (preview) Color.BLACK else textColor
            nonNullPaint.isAntiAlias = true
            nonNullPaint.typeface = helveticaTypeface
            // The check number is right-aligned to rightEdge at 10% of the height.
            nonNullPaint.textAlign = Paint.Align.RIGHT
            nonNullPaint.textSize = largeTextSize
            canvas.drawText("1234", rightEdge, height * .1f, nonNullPaint)
            nonNullPaint.textAlign = Paint.Align.LEFT
            nonNullPaint.textSize = textUnit
            // Vertical gap that puts "Pay to the" one line above "Order of". In the example it is
            // 1.2 × 24 = 28.8.
            val textWeenage = 1.2f * textUnit
            spacing = 5.toFloat() * textUnit
            canvas.drawText("Pay to the", leftMargin, amountLineY - textWeenage, nonNullPaint)
            canvas.drawText("Order of", leftMargin, amountLineY, nonNullPaint)
            nonNullPaint.textSize = largeTextSize
            // The "$" sits one largeTextSize left of dividerX, just before the amount box.
            canvas.drawText("$", dividerX - largeTextSize, amountLineY, nonNullPaint)
            nonNullPaint.textSize = textUnit
            canvas.drawText(" Dollars", dividerX, dollarLineY, nonNullPaint)
            canvas.drawText("For", leftMargin, signatureLineY, nonNullPaint)
            nonNullPaint.textSize = smallTextSize
            // Three string resources stacked 1.2 lineGap apart from 10% of the height. In the
            // example they sit at y 40, 59.2 and 78.4.
            canvas.drawText(appContext.getString(R.string.h0), width * .03f, height * .1f, nonNullPaint)
            canvas.drawText(
                appContext.getString(R.string.f0), width * .03f, height * .1f + lineGap * 1.2f, nonNullPaint
            )
            canvas.drawText(
                appContext.getString(R.string.g0), width * .03f, height * .1f + lineGap * 1.2f + lineGap * 1.2f, nonNullPaint
            )
            canvas.drawText("Date", dividerX - textUnit * 1.4f, height * .22f + textUnit * .6f, nonNullPaint)
            nonNullPaint.typeface = casualTypeface
            nonNullPaint.textSize = largeTextSize
            // Insets the handwritten text from its lines. In the example it is 0.2 × 32 = 6.4.
            spacing = 0.2f * largeTextSize
            // Each field's setPaintColor call must come right before that field's text, because
            // the call overwrites the shared paint color.
            setPaintColor(FrontInstructionField.AMT)
            canvas.drawText("10.00", dividerX + spacing, amountLineY, nonNullPaint)
            setPaintColor(FrontInstructionField.PAYEE)
            canvas.drawText(
                appContext.getString(R.string.e0),
                leftMargin + 5 * textUnit + 2 * spacing,
                amountLineY - spacing,
                nonNullPaint
            )

            // The amount in words also counts as AMT, so it shares the numeric amount's color.
            setPaintColor(FrontInstructionField.AMT)
            canvas.drawText(
                "Ten and XX/100 ---",
                leftMargin + 2 * spacing,
                dollarLineY - spacing,
                nonNullPaint
            )
            setPaintColor(FrontInstructionField.DATE)
            canvas.drawText(
                dateText!!,
                width * .62f + spacing,
                height * .22f - spacing,
                nonNullPaint
            )
            // Only the color comes from setPaintColor. The larger size and the cursive typeface
            // are applied after it.
            setPaintColor(FrontInstructionField.SIGNATURE)
            nonNullPaint.textSize = signatureTextSize
            nonNullPaint.typeface = cursiveTypeface
            canvas.drawText(
                appContext.getString(R.string.i0),
                width * .52f,
                signatureLineY - spacing,
                nonNullPaint
            )
            setHighlights(canvas)
            watermarkBitmap?.let { nonNullWaterMark ->
                canvas.drawBitmap(
                    nonNullWaterMark,
                    width * .1f,
                    height * .9f,
                    nonNullPaint
                )
            }

            // Preview is checked again at draw time, so a logo built earlier is hidden once
            // preview becomes true.
            if (!preview) {
                logoBitmap?.let { nonNullLogo ->
                    canvas.drawBitmap(
                        nonNullLogo,
                        width / 2f - nonNullLogo.getWidth() / 2f,
                        height * .05f,
                        nonNullPaint
                    )
                }
            }
        }
        super.onDraw(canvas)
    }

    /**
     * Ignores heightMeasureSpec and always uses width / 2.3 for the height. For example, a width
     * of 920 gives a height of 400.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        width = MeasureSpec.getSize(widthMeasureSpec)
        height = (width / 2.3f).toInt()
        setMeasuredDimension(width, height)
    }

    private enum class FrontInstructionField {
        PAYEE, AMT, SIGNATURE, DATE
    }

    /**
     * Only changes the flag and does not request a redraw. Colors from initialize and bitmaps from
     * the first draw keep their values, and only the preview checks inside onDraw see the new
     * value.
     */
    fun setPreview(preview: Boolean) {
        this.preview = preview
    }
}
