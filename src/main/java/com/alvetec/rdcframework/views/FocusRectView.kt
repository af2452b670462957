package com.alvetec.rdcframework.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Draw a focus target to be used as an image alignment guide.
 */
class FocusRectView : View {
    // Size in pixels of the overlay view
    private var width: Int = 0
    private var height: Int = 0

    // Outer circle radius
    private var outerRadius = 0f

    // Outer circle stroke width
    private var outerStrokeWidth = 0f

    // inner circle radius
    private var innerRadius = 0f

    // inner circle stroke width
    private var innerStrokeWidth = 0f
    private var paint: Paint? = null
    private var path: Path? = null

    constructor(context: Context) : super(context) {
        initSizes(context)
    }

    private fun initSizes(context: Context) {
        // dipToPixels conversion
        val scale = UISchema.instance.getDisplayDensity(context)

        // width and height
        width = (size * scale).toInt()
        height = width

        // outer circle radius, stroke width
        outerStrokeWidth = baseStrokeWidth.toFloat() * scale
        // Subtracting the stroke keeps the whole ring inside the view. At density 2, width 144
        // with stroke 4 gives radius 70, so the outer edge lands at 72.
        outerRadius = (width - outerStrokeWidth) / 2

        // inner circle radius, stroke width
        innerStrokeWidth =
            innerStrokeWidthScale * outerStrokeWidth
        // At density 2 the inner stroke is 6 and the radius is (144-6)/5 = 27.6.
        innerRadius =
            (width - innerStrokeWidth) / innerSizeFactor
    }

    override fun onDraw(canvas: Canvas) {

        // set up paint on first draw
        if (paint == null) {
            paint = Paint()
            path = Path()
        }

        paint?.apply {
            // shadow settings
            setShadowLayer(1.0f, 1.0f, -1.0f, Color.BLACK)

            // outer circle
            style = Paint.Style.STROKE
            color = Color.WHITE
            isAntiAlias = true
            strokeWidth = outerStrokeWidth
            // Alpha is set after color because assigning color also replaces alpha.
            alpha = outerOpacity
            canvas.drawCircle(width / 2f, height / 2f, outerRadius, this)

            // inner circle
            strokeWidth = innerStrokeWidth
            alpha = innerOpacity
            canvas.drawCircle(width / 2f, height / 2f, innerRadius, this)

            // inner line
            path?.reset()
            // The line spans the inner circle's diameter, shortened by one inner stroke width at
            // each end.
            path?.moveTo(width / 2f - innerRadius + innerStrokeWidth, height / 2f)
            path?.lineTo(width / 2f + innerRadius - innerStrokeWidth, height / 2f)
            canvas.drawPath(path!!, this)
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The fixed size always wins over the parent's measure specs.
        setMeasuredDimension(width, height)
    }

    companion object {
        private const val size = 72
        private const val baseStrokeWidth = 2
        private const val innerStrokeWidthScale = 1.5f
        private const val innerSizeFactor = 5
        private const val outerOpacity = 242
        private const val innerOpacity = 255
    }
}
