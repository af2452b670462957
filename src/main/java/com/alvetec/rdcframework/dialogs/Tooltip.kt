/*
 * Builds and shows a popup that points at an anchor view with a message and a dismiss button.
 * TooltipBuilder gathers the text, colors, icon, pointer position, preference key and anchor;
 * build() inflates the layout, creates the Tooltip, shows it when an anchor was set, and attaches
 * a dismiss listener. The constructor styles the inflated views and sizes the window to the
 * content's measured width. show() then moves the pointer guideline and computes offsets so the
 * popup sits above the anchor. A companion flag shared by all tooltips records whether one is on
 * screen, and the dismiss button stores false under the preference key in the RDCSettings shared
 * preferences.
 */
package com.alvetec.rdcframework.dialogs

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewUtils

class Tooltip : PopupWindow
{
    // Defaults for the colors and the dismiss text come from UISchema in init; each setter returns
    // the builder for chaining, and build() both creates the tooltip and, when an anchor is set,
    // shows it.
    class TooltipBuilder(private val context: Context)
    {
        private var messageText: String = ""
        private var dismissalText: String
        private var messageColor = 0x000000
        private var dismissalColor = 0x000000
        private var tooltipColor = 0x000000
        private var leftDrawableId: Int = 0
        /**
         * Fraction of the tooltip width where the pointer sits, so 0.5 puts it in the middle.
         */
        private var pointerPosition: Float = 0.5f
        /**
         * Left empty, the dismiss button writes no preference.
         */
        private var preferenceName: String = ""
        /**
         * When null, build() returns the tooltip without showing it.
         */
        private var anchor: View? = null

        init
        {
            val uiSchema = UISchema.instance
            messageColor = uiSchema.getPopoverLabelTintColor(context)
            dismissalColor = uiSchema.getPopoverButtonTintColor(context)
            tooltipColor = uiSchema.getPopoverTintColor(context)
            dismissalText = context.getString(R.string.z0)
        }
        /**
         * Clears the shared showing flag; it is called only from the dismiss listener that build()
         * attaches.
         */
        private fun resetShowing()
        {
            showing = false
        }
        fun setMessageText(text: String): TooltipBuilder
        {
            messageText = text
            return this
        }

        fun build(): Tooltip
        {
            val inflater = LayoutInflater.from(context)
            val popupView =
                inflater.inflate(R.layout.ee, null)
            val tooltip =
                Tooltip(
                    popupView,
                    context,
                    messageText,
                    dismissalText,
                    messageColor,
                    dismissalColor,
                    tooltipColor,
                    leftDrawableId,
                    pointerPosition,
                    preferenceName
                )
            anchor?.let { tooltip.show(it) }
            // Tooltips made through the constructor directly do not get this listener, so only
            // builder-made tooltips reset the flag when they close.
            tooltip.setOnDismissListener {
                resetShowing()
            }
            return tooltip
        }

        fun setAnchor(anchor: View?): TooltipBuilder
        {
            this.anchor = anchor
            return this
        }

        fun setPreferenceName(pref: String): TooltipBuilder
        {
            this.preferenceName = pref
            return this
        }

        fun setLeftDrawableId(drawableId: Int): TooltipBuilder
        {
            leftDrawableId = drawableId
            return this
        }

        fun setPointerPosition(pointerPosition: Float): TooltipBuilder
        {
            this.pointerPosition = pointerPosition
            return this
        }
    }

    private val contentView: View
    private val context: Context
    private val guideline: Guideline
    // show() may overwrite this, and the adjusted value is kept, so a later show() starts from it.
    private var pointerPosition: Float
    private val dismissButton: Button
    private var xOffset: Int = 0
    private var yOffset: Int = 0
    // Key that receives false when the dismiss button is pressed; a null or empty key skips the
    // write.
    private val preference: String?

    constructor(
        contentView: View,
        context: Context,
        messageText: String?,
        dismissalText: String?,
        messageColor: Int,
        dismissalColor: Int,
        tooltipColor: Int,
        leftDrawableId: Int,
        pointerPosition: Float,
        tooltipPref: String?
    ) : super(
        contentView,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        true
    )
    {
        this.contentView = contentView
        this.context = context
        preference = tooltipPref
        val uiSchema = UISchema.instance
        val messageView = contentView.findViewById<TextView>(R.id.l0)
        VIPViewUtils.setTextViewTypeface(messageView, uiSchema.titleTypeface)
        messageView.text = messageText
        messageView.setTextColor(messageColor)
        // A zero id means no icon; otherwise the left icon is tinted with the message color.
        if (leftDrawableId != 0)
        {
            messageView.setCompoundDrawablesWithIntrinsicBounds(leftDrawableId, 0, 0, 0)
            messageView.compoundDrawables[0].setTint(messageColor)
        }
        // The pointer image and the shadow image both take the tooltip color.
        val pulloutImage = contentView.findViewById<ImageView>(R.id.f)
        pulloutImage.setColorFilter(tooltipColor)
        val shadowImage = contentView.findViewById<ImageView>(R.id.r0)
        shadowImage.setColorFilter(tooltipColor)

        guideline = contentView.findViewById(R.id.s0)
        // This is the requested fraction; show() may move the guideline again to keep the popup on
        // screen.
        guideline.setGuidelinePercent(pointerPosition)
        this.pointerPosition = pointerPosition
        dismissButton = contentView.findViewById(R.id.z)
        val buttonTypeface = uiSchema.buttonTypeface
        if (buttonTypeface != null) dismissButton.typeface = buttonTypeface
        dismissButton.setTextColor(dismissalColor)

        dismissButton.text = dismissalText
        // Measuring with no size limit gives the natural width, which becomes the window width and
        // drives the pointer math in show().
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        setWidth(contentView.measuredWidth)
    }
    companion object
    {
        // Set true by show() and set false only by the builder's dismiss listener.
        private var showing: Boolean = false
        // This stores false rather than removing the key, so readPreference returns false
        // afterward; a null context writes nothing.
        fun clearPreference(context: Context?, preferenceName: String?)
        {
            context?.let {
                val preferences = it.getSharedPreferences("RDCSettings", 0)
                val editor = preferences.edit()
                editor.putBoolean(preferenceName, false)
                editor.apply()
            }
        }

        // Returns true while the key has never been written, until onDismissClicked or
        // clearPreference stores false.
        fun readPreference(context: Context, preferenceName: String): Boolean
        {
            val preferences = context.getSharedPreferences("RDCSettings", 0)
            return preferences.getBoolean(preferenceName, true)
        }

        fun isTooltipShowing(): Boolean
        {
            return showing
        }

        // Writes false only when the tooltip has a non-empty key, saving with apply(), then closes
        // the tooltip.
        private fun onDismissClicked(tooltip: Tooltip, view: View)
        {
            if (tooltip.preference?.isNotEmpty() == true)
            {
                val preferences = tooltip.context.getSharedPreferences("RDCSettings", 0)
                val editor = preferences.edit()
                editor.putBoolean(tooltip.preference, false)
                editor.apply()
            }
            tooltip.dismiss()
        }
    }

    fun show(anchor: View)
    {
        dismissButton.setOnClickListener { view: View ->
            onDismissClicked(
                this,
                view
            )
        }
        // The cast throws unless the tooltip was built with an Activity context.
        val screenWidth =
            VIPViewUtils.getScreenWidth(context as Activity)
        // A ColorDrawable with no color gives the window a transparent background.
        setBackgroundDrawable(ColorDrawable())
        
        // Move the pointer so the tooltip stays on screen while pointing at the anchor's center
        val anchorLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        val anchorMid = anchorLocation[0] + (anchor.width / 2.0f)
        // Distance from the anchor's center to the right screen edge. It uses the anchor's
        // position on screen.
        val anchorRmMid = screenWidth - (anchorLocation[0] + (anchor.width / 2.0f))
        val guideLineTest = contentView.measuredWidth * pointerPosition
        // With width 400, pointer 0.5, screen 1080 and an anchor at x=1000 with width 60,
        // anchorMid is 1030 and anchorRmMid is 50. Because 50 is below 200, the pointer becomes 1
        // - 50/400 = 0.875.
        if (anchorRmMid < contentView.measuredWidth * (1.0f - pointerPosition))
        {
            pointerPosition = 1.0f - anchorRmMid / contentView.measuredWidth
        } else if (anchorMid < guideLineTest)
        {
            // An anchor at x=20 with width 60 gives anchorMid 50, which is less than 400*0.5, so
            // the pointer moves to 50/400 = 0.125 and the popup starts at the screen's left edge.
            pointerPosition = anchorMid / contentView.measuredWidth
        }
        guideline.setGuidelinePercent(pointerPosition)

        // Shifts the popup left so the pointer lands on the anchor's center. In the right-edge
        // example, -(400*0.875) + 30 = -320, which places the popup from 680 to 1080 with the
        // pointer at 1030.
        xOffset =
            (-1 * (contentView.measuredWidth * pointerPosition) + anchor.width / 2).toInt()
        // showAsDropDown places the popup below the anchor, so moving it up by the anchor height
        // plus the popup height puts its bottom at the anchor's top.
        yOffset = -1 * (anchor.height + contentView.measuredHeight)
        showAsDropDown(anchor, xOffset.toInt(), yOffset.toInt())
        showing = true
    }
}
