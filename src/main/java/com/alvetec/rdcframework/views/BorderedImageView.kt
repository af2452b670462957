/*
 * An image view that strokes a hint-colored border around its full bounds after the image is
 * drawn. setBorderColor swaps the color and invalidates the view so the next draw uses it.
 */
package com.alvetec.rdcframework.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class BorderedImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var borderColor: Int = 0
    private lateinit var borderPaint: Paint

    init {
        initBorderPaint(context)
    }

    private fun initBorderPaint(context: Context) {
        val schema = UISchema.instance
        val density = schema.getDisplayDensity(context)
        borderColor = schema.getHintColor(context)
        borderPaint = Paint()
        // The stroke width is cut to whole pixels: density 2.625 gives 5.25, which is stored as 5.
        borderPaint.strokeWidth = (2 * density).toInt().toFloat()
        borderPaint.color = borderColor
        borderPaint.style = Paint.Style.STROKE
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // Any color with zero alpha hides the border, including 0 passed to setBorderColor.
        if (Color.alpha(borderColor) == 0) {
            return  // do nothing if border is transparent
        }

        // The color is reapplied on each draw because setBorderColor updates only the field, not
        // the paint.
        borderPaint.color = borderColor
        val rect = Rect(0,0, this.width, this.height)
        canvas.drawRect(rect, borderPaint)
    }

    fun setBorderColor(color: Int) {
        borderColor = color
        this.invalidate()
    }
}
