package com.alvetec.rdcframework.views

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan
import java.util.Locale

/**
 * Draws index + 1 followed by divider in the leading margin; index 0 with divider "." gives "1.".
 */
class OrderedListSpan(
    private val indent: Int, //Width of the leading margin
    private val index: Int, //Zero-based position, drawn as index + 1
    private val divider: String, //Text drawn right after the number
    private val emphasized: Boolean, //If the number should be emphasized by color change
    private val primaryColor: Int,
    private val emphasisColor: Int
) : LeadingMarginSpan {

    override fun drawLeadingMargin(
        c: Canvas, p: Paint, x: Int, dir: Int,
        top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int,
        first: Boolean, layout: Layout
    ) {
        val oldColor = p.color
        p.color = if (emphasized) emphasisColor else primaryColor
        // Only the first line of a paragraph gets the number; wrapped lines keep the indent blank.
        if (first) {
            // Locale.US keeps the digits ASCII.
            val l = String.format(Locale.US, "%d%s", this.index + 1, divider) //line number string
            c.drawText(l, x.toFloat(), baseline.toFloat(), p)
        }
        p.color = oldColor
    }

    override fun getLeadingMargin(first: Boolean): Int {
        return indent;
    }

}
