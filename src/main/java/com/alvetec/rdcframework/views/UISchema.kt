package com.alvetec.rdcframework.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.alvetec.rdcframework.api.RDCMaterialButtonStyleCallback

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * This class allows for a centralized location to define look and feel
 * elements for the library. Developers can set this schema class at
 * application run time for an immediate theme change in perations.
 * Color overrides are provided to allow for automatic overriding
 * of selected colors.
 */
class UISchema {

    /**
     * The holder object is created on first access to instance, so every caller shares one
     * UISchema. Changing any property changes what all later readers see.
     */
    companion object {

        /**
         * Gets the instance of UISchema
         */
        val instance: UISchema
            get() = UISchemaHolder.schema // Singleton instance
    }

    /**
     * Private class to help with instance
     */
    private object UISchemaHolder {

        /**
         * Gets the schema instance
         */
        val schema: UISchema = UISchema()
    }

    //******************************************************************************** PROPERTIES
    /**
     * Sets the Typeface for TextViews to use.
     */
    var titleTypeface: Typeface? = null

    /**
     * Sets the alternate Typeface for TextViews to use.
     */
    var subtitleTypeface: Typeface? = null

    /**
     * Sets the typeface for section headers and item content
     */
    var sectionTypeface: Typeface? = null

    /**
     * Sets the typeface for button label
     */
    var buttonTypeface: Typeface? = null

    /**
     * Sets the bitmap for the footer logo
     */
    var footerBitmap: Bitmap? = null

    /**
     * Sets the resource used for an icon for the footer logo
     */
    var footerIconRes: Int? = null

    /**
     * Sets the content description for the icon used for the footer logo
     */
    var footerContentDescription: String? = null

    /**
     * The styling callback for MaterialButtons
     */
    private var buttonStyleCallback: RDCMaterialButtonStyleCallback? = null

    /**
     * Controls whether to show color thumbnails (otherwise black-and-white ones).
     */
    var showColorThumbs: Boolean = true

    /**
     * Controls whether to show animations.
     */
    var showAnimations: Boolean = true

    /**
     * Controls whether to show a 1-pixel border around this view group control.
     */
    var isBorderEnabled: Boolean = false
        /**
         * Only this class can assign it, and nothing here does, so it stays false.
         */
        private set

    /**
     * Controls whether to show icons.
     */
    var showIcons: Boolean = true

    /**
     * Controls whether to show dividers between list rows.
     */
    var showDividers: Boolean = false

    /**
     * Gets the currency format for the US locale. Only the number amount for embedded
     * amounts should be in currency. Sets the negative number prefix and suffix.
     */
    val currencyFormat: DecimalFormat = NumberFormat.getCurrencyInstance(Locale.US) as DecimalFormat

    /**
     * Theme resource id applied to the framework's activities; 0 or below (the default -1) keeps
     * their own theme.
     */
    var themeResId = -1

    //******************************************************************************** COLOR OVERRIDES

    /**
     * Get/sets the resource for the background color of the app
     */
    @get:ColorRes
    var backgroundColorRes = android.R.color.background_light

    /**
     * Get/sets the resource for the primary color of the app
     */
    @get:ColorRes
    var primaryColorRes = android.R.color.holo_blue_dark

    /**
     * Get/sets the resource for the primary dark color (status bar)
     */
    @get:ColorRes
    var primaryDarkColorRes = android.R.color.black

    /**
     * Get/sets the resource for the accent color
     */
    @get:ColorRes
    var accentColorRes = android.R.color.holo_blue_light

    /**
     * Get/sets the resource for the highlight color
     */
    @get:ColorRes
    var highlightColorRes = android.R.color.holo_blue_light

    /**
     * Get/sets the resource for the text primary color
     */
    @get:ColorRes
    var textPrimaryColorRes = android.R.color.black

    /**
     * Get/sets the resource for the hint color
     */
    @get:ColorRes
    var hintColorRes = android.R.color.darker_gray

    /**
     * Get/sets the resource for the text link color
     */
    @get:ColorRes
    var textLinkColorRes = android.R.color.holo_blue_dark

    /**
     * Get/sets the resource for the badge background color
     */
    @get:ColorRes
    var badgeBackgroundColorRes = android.R.color.holo_red_dark

    /**
     * Get/sets the resource for the badge text color
     */
    @get:ColorRes
    var badgeTextColorRes = android.R.color.white

    /**
     * Get/sets the resource for the bar label color
     */
    @get:ColorRes
    var barLabelColorRes = android.R.color.white

    /**
     * Get/sets the resource for the bar button color
     */
    @get:ColorRes
    var barButtonColorRes = android.R.color.holo_blue_dark

    /**
     * Get/sets the resource for the subtitle color
     */
    @get:ColorRes
    var subtitleColorRes = android.R.color.black

    /**
     * Get/sets the resource for the section background color
     */
    @get:ColorRes
    var sectionBackgroundColorRes = android.R.color.transparent

    /**
     * Get/sets the resource for the popover tint color
     */
    @get:ColorRes
    var popoverTintColorRes = android.R.color.holo_blue_dark

    /**
     * Get/sets the resource for the popover button tint color
     */
    @get:ColorRes
    var popoverButtonTintColorRes = android.R.color.holo_blue_light

    /**
     * Get/sets the resource for the popover label tint color
     */
    @get:ColorRes
    var popoverLabelTintColorRes = android.R.color.white

    /**
     * Get/sets the resource for the value color
     */
    @get:ColorRes
    var valueColorRes = android.R.color.darker_gray

    /**
     * Get/sets the resource for the error color
     */
    @get:ColorRes
    var errorColorRes = android.R.color.holo_red_dark

    /**
     * Sets the warning color
     */
    @get:ColorRes
    var warningColorRes = android.R.color.holo_orange_dark

    /**
     * Sets the success color
     */
    @get:ColorRes
    var successColorRes = android.R.color.holo_green_dark

    //Default values for 'rendering' with no context

    /**
     * Get/sets the default color for the background color of the app
     */
    var defaultBackgroundColor = Color.LTGRAY

    /**
     * Get/sets the default color for the primary color of the app
     */
    var defaultPrimaryColor = Color.BLUE

    /**
     * Get/sets the default color for the primary dark color (status bar)
     */
    var defaultPrimaryDarkColor = Color.BLACK

    /**
     * Get/sets the default color for the accent color
     */
    var defaultAccentColor = Color.CYAN

    /**
     * Get/sets the default color for the highlight color
     */
    var defaultHighlightColor = Color.CYAN

    /**
     * Get/sets the default color for the text primary color
     */
    var defaultTextPrimaryColor = Color.BLACK

    /**
     * Get/sets the default color for the hint color
     */
    var defaultHintColor = Color.DKGRAY

    /**
     * Get/sets the default color for the text link color
     */
    var defaultTextLinkColor = Color.BLUE

    /**
     * Get/sets the default color for the badge background color
     */
    var defaultBadgeBackgroundColor = Color.RED

    /**
     * Get/sets the default color for the badge text color
     */
    var defaultBadgeTextColor = Color.WHITE

    /**
     * Get/sets the default color for the bar label color
     */
    var defaultBarLabelColor = Color.WHITE

    /**
     * Get/sets the default color for the bar button color
     */
    var defaultBarButtonColor = Color.BLUE

    /**
     * Get/sets the default color for the subtitle color
     */
    var defaultSubtitleColor = Color.BLACK

    /**
     * Get/sets the default color for the section background color
     */
    var defaultSectionBackgroundColor = Color.TRANSPARENT

    /**
     * Get/sets the default color for the popover tint color
     */
    var defaultPopoverTintColor = Color.BLUE

    /**
     * Get/sets the default color for the popover button tint color
     */
    var defaultPopoverButtonTintColor = Color.CYAN

    /**
     * Get/sets the default color for the popover label tint color
     */
    var defaultPopoverLabelTintColor = Color.WHITE

    /**
     * Get/sets the default color for the value color
     */
    var defaultValueColor = Color.DKGRAY

    /**
     * Get/sets the default color for the error color
     */
    var defaultErrorColor = Color.RED

    /**
     * Sets the default warning color when no value can be determined
     */
    var defaultWarningColor = Color.rgb(0xff, 0x9f, 0x0a)

    /**
     * Sets the default success color when no value can be determined
     */
    var defaultSuccessColor = Color.GREEN

    /**
     * Creates an instance of UISchema
     */
    init {
        // Set up negative prefixes and suffixes
        currencyFormat.negativePrefix = "-$"
        // Fixing both affixes means a negative amount such as -1234.5 formats as "-$1,234.50",
        // whatever negative pattern the locale data supplies.
        currencyFormat.negativeSuffix = ""
    }

    /**
     * Gets whether there is a tint color for icons
     */
    fun hasTint(): Boolean {
        // This is true unless both barButtonColorRes and defaultBarButtonColor are 0.
        // Color.TRANSPARENT is 0, so a transparent default combined with a 0 resource turns tinting
        // off.
        return (barButtonColorRes != 0 || defaultBarButtonColor != 0)
    }

    /**
     * Gets the display density
     */
    fun getDisplayDensity(context: Context): Float {
        // defaultDisplay is deprecated from API 30 but still returns the display this
        // WindowManager belongs to.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay

        val metrics = DisplayMetrics()
        display.getMetrics(metrics)

        // This is the scale of dp to px, where 1.0 means 160 dpi. For example, a 320 dpi screen
        // gives 2.0, so 16dp becomes 32px.
        return metrics.density
    }

    /**
     * Styles a MaterialButton
     */
    fun styleButton(context: Context, button: MaterialButton, forceClear: Boolean) {
        // Remove icons
        if (!showIcons) {
            // This runs before the callback, so anything the callback does to the icon wins over
            // this removal.
            button.icon = null
        }
        if (forceClear) {
            // The field is read once into a local, so a concurrent setButtonStyleCallback cannot
            // swap it between the null check and the call. With no callback, only the icon removal
            // above applies.
            val buttonCallback = buttonStyleCallback

            buttonCallback?.resetStyle(context, button)
        } else {
            val buttonCallback = buttonStyleCallback

            buttonCallback?.applyStyle(context, button)
        }
    }

    /**
     * Sets the callback for a button style provider
     */
    fun setButtonStyleCallback(buttonStyleCallback: RDCMaterialButtonStyleCallback?) {
        // Passing null removes styling. Buttons already styled keep their look until they are
        // styled again.
        this.buttonStyleCallback = buttonStyleCallback
    }

    //********************************************************************** INTERNAL IMPLEMENTATION

    /**
     * Gets the background color
     */
    fun getBackgroundColor(context: Context): Int {
        // A resource id of 0 means no resource, so the matching default color is used. The same
        // rule holds for every color getter below. A nonzero id that doesn't resolve makes
        // ContextCompat.getColor throw Resources.NotFoundException.
        return if (backgroundColorRes == 0) defaultBackgroundColor else ContextCompat.getColor(context, backgroundColorRes)
    }

    /**
     * Gets the badge text color
     */
    fun getBadgeTextColor(context: Context): Int {
        return if (badgeTextColorRes == 0) defaultBadgeTextColor else ContextCompat.getColor(context, badgeTextColorRes)
    }

    /**
     * Gets the badge background color
     */
    fun getBadgeBackgroundColor(context: Context): Int {
        return if (badgeBackgroundColorRes == 0) defaultBadgeBackgroundColor else ContextCompat.getColor(context, badgeBackgroundColorRes)
    }

    /**
     * Gets the bar button color
     */
    fun getBarButtonColor(context: Context): Int {
        return if (!hasTint()) {
            // 0 is Color.TRANSPARENT, so callers get "no tint" rather than a visible color.
            0
        } else {
            if (barButtonColorRes == 0) defaultBarButtonColor else ContextCompat.getColor(context, barButtonColorRes)
        }
    }

    /**
     * Gets the bar label color
     */
    fun getBarLabelColor(context: Context): Int {
        return if (barLabelColorRes == 0) defaultBarLabelColor else ContextCompat.getColor(context, barLabelColorRes)
    }

    /**
     * Gets the error color
     */
    fun getErrorColor(context: Context): Int {
        return if (errorColorRes == 0) defaultErrorColor else ContextCompat.getColor(context, errorColorRes)
    }

    /**
     * Gets the highlight color
     */
    fun getHighlightColor(context: Context): Int {
        return if (highlightColorRes == 0) defaultHighlightColor else ContextCompat.getColor(context, highlightColorRes)
    }

    /**
     * Gets the popover button tint color
     */
    fun getPopoverButtonTintColor(context: Context): Int {
        return if (popoverButtonTintColorRes == 0) defaultPopoverButtonTintColor else ContextCompat.getColor(context, popoverButtonTintColorRes)
    }

    /**
     * Gets the popover label tint color
     */
    fun getPopoverLabelTintColor(context: Context): Int {
        return if (popoverLabelTintColorRes == 0) defaultPopoverLabelTintColor else ContextCompat.getColor(context, popoverLabelTintColorRes)
    }

    /**
     * Gets the popover tint color
     */
    fun getPopoverTintColor(context: Context): Int {
        return if (popoverTintColorRes == 0) defaultPopoverTintColor else ContextCompat.getColor(context, popoverTintColorRes)
    }

    /**
     * Gets the primary color
     */
    fun getPrimaryColor(context: Context): Int {
        return if (primaryColorRes == 0) defaultPrimaryColor else ContextCompat.getColor(context, primaryColorRes)
    }

    /**
     * Gets the primary dark color (status bar)
     */
    fun getPrimaryDarkColor(context: Context): Int {
        return if (primaryDarkColorRes == 0) defaultPrimaryDarkColor else ContextCompat.getColor(context, primaryDarkColorRes)
    }

    /**
     * Returns the color to use for alternating section backgrounds.
     * (usually transparent or very slightly changed).
     */
    fun getSectionBackgroundColor(context: Context): Int {
        return if (sectionBackgroundColorRes == 0) defaultSectionBackgroundColor else ContextCompat.getColor(context, sectionBackgroundColorRes)
    }

    /**
     * Returns the color to use for alternating section background text.
     */
    fun getSubtitleColor(context: Context): Int {
        return if (subtitleColorRes == 0) defaultSubtitleColor else ContextCompat.getColor(context, subtitleColorRes)
    }

    /**
     * Returns the general color to use for success; defaults to GREEN
     * @param context application context
     * @return color value to use
     */
    fun getSuccessColor(context: Context): Int {
        return if (successColorRes == 0) defaultSuccessColor else ContextCompat.getColor(context, successColorRes)
    }

    /**
     * Returns the text primary color to use for general text
     * @param context application context
     * @return color value to use
     */
    fun getTextPrimaryColor(context: Context): Int {
        // This getter reads textPrimaryColorRes and defaultTextPrimaryColor, not the value
        // pair.
        return if (textPrimaryColorRes == 0) defaultTextPrimaryColor else ContextCompat.getColor(context, textPrimaryColorRes)
    }

    /**
     * Gets the hint text color
     */
    fun getHintColor(context: Context): Int {
        return if (hintColorRes == 0) defaultHintColor else ContextCompat.getColor(context, hintColorRes)
    }

    /**
     * Gets the value color
     */
    fun getValueColor(context: Context): Int {
        // This getter reads valueColorRes and defaultValueColor, not the textPrimary pair.
        return if (valueColorRes == 0) defaultValueColor else ContextCompat.getColor(context, valueColorRes)
    }


    /**
     * Gets the general color to use for warnings
     */
    fun getWarningColor(context: Context): Int {
        return if (warningColorRes == 0) defaultWarningColor else ContextCompat.getColor(context, warningColorRes)
    }

    /**
     * Gets the screen size; on API 30+ the navigation bar and display cutout insets are excluded
     */
    fun getScreenSize(context: Context): Point {
        val screenSize = Point()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // currentWindowMetrics measures this window, so in split-screen or freeform it reports the
        // window size, not the full display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds

            // The insets are taken "ignoring visibility", so a hidden navigation bar is still
            // subtracted. The result does not change when the system bars are shown or hidden.
            val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars()
                        or WindowInsets.Type.displayCutout()
            )

            // For example, bounds of 1080x2400 with an 80px top cutout and a 126px bottom
            // navigation bar give 1080x2194.
            val insetsWidth = insets.right + insets.left
            val insetsHeight = insets.top + insets.bottom

            val size = Point()

            size.x = (bounds.width() - insetsWidth)
            size.y = (bounds.height() - insetsHeight)

            screenSize.x = size.x
            screenSize.y = size.y
        } else {
            // Below API 30 this is the size reported by the deprecated Display.getSize.
            windowManager.defaultDisplay.getSize(screenSize)
        }

        return screenSize
    }
}
