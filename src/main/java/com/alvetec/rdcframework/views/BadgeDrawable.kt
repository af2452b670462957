/*
 * Draws a bitmap with a rounded count badge at its top-right corner. Colors and density are read
 * from UISchema once, at construction. The companion's scale constants are multiplied by that
 * density to get pixel sizes. Each draw paints the bitmap first, then sizes the badge from the
 * measured text and centers the text in it.
 */
package com.alvetec.rdcframework.views

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Region
import android.graphics.drawable.BitmapDrawable

class BadgeDrawable(private val context: Context, res: Resources, src: Bitmap, private val badgeCount: Int): BitmapDrawable(res, src) {
    private val schema = UISchema.instance
    private val clipBounds = Rect()
    private val backgroundPaint = Paint()
    private val textPaint = Paint()
    private val backgroundColor = schema.getBadgeBackgroundColor(context)
    private val textColor = schema.getBadgeTextColor(context)
    private val density = schema.getDisplayDensity(context)
    /**
     * With density 2, these become a radius of 8, padding of 6, a top offset of -4 and a
     * horizontal offset of 4 pixels. The badge therefore pokes 4 pixels past the bitmap's top and
     * right edges.
     */
    private val cornerRadius = cornerRadiusScale * density
    private val verticalPadding = verticalPaddingScale * density
    private val topOffset = topOffsetScale * density
    private val horizontalOffset = horizontalOffsetScale * density

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // A zero count leaves only the plain bitmap, but negative counts still get a badge showing
        // their digits.
        if (badgeCount == 0) {
            return
        }

        // expand the clip so the badge can overflow the bitmap's bounds
        if (horizontalOffset != 0f || topOffset != 0f) {
            canvas.getClipBounds(clipBounds)
            // topOffset is negative, so passing it unchanged grows the rect vertically, while the
            // negated horizontal offset grows it sideways.
            clipBounds.inset(-horizontalOffset.toInt(), topOffset.toInt())
            canvas.clipRect(clipBounds, Region.Op.INTERSECT)
        }

        val canvasWidth = bitmap.getScaledWidth(canvas)
        val badgeText = if (badgeCount > 99) "99+" else badgeCount.toString()
        val textBounds = Rect()
        textPaint.isAntiAlias = true
        textPaint.color = textColor
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = textSizeScale * density
        textPaint.getTextBounds(badgeText, 0, badgeText.length, textBounds)

        backgroundPaint.isAntiAlias = true
        backgroundPaint.color = backgroundColor
        backgroundPaint.style = Paint.Style.FILL
        // The width is the text width plus one corner radius on each side, and the height is the
        // text height plus padding above and below. Both offsets shift the whole rect.
        canvas.drawRoundRect(
                canvasWidth - textBounds.width() - 2 * cornerRadius + horizontalOffset,
                topOffset,
                canvasWidth + horizontalOffset.toFloat(),
                textBounds.height() + 2 * verticalPadding + topOffset,
                cornerRadius,
                cornerRadius,
                backgroundPaint
        )

        // The x value is the badge's horizontal midpoint, which works because textAlign is CENTER.
        // The baseline sits one padding plus the text height below the badge top.
        canvas.drawText(
                badgeText,
                canvasWidth - textBounds.width() / 2f - cornerRadius + horizontalOffset,
                textBounds.height() + verticalPadding + topOffset,
                textPaint
        )
    }

    companion object {
        private const val textSizeScale =10.0f
        private const val cornerRadiusScale = 4.0f
        private const val verticalPaddingScale = 3.0f
        private const val topOffsetScale = -2.0f
        private const val horizontalOffsetScale = 2.0f
    }
}
