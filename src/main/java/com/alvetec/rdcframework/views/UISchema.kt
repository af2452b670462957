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
     * Get/sets the resource for the text color
     */
    @get:ColorRes
    var textColorRes = android.R.color.black

    /**
     * Get/sets the resource for the accent color
     */
    @get:ColorRes
    var dividerColorRes = android.R.color.holo_blue_light

    /**
     * Get/sets the resource for the highlight color
     */
    @get:ColorRes
    var highlightColorRes = android.R.color.holo_blue_light

    /**
     * Get/sets the resource for the subtle text color
     */
    @get:ColorRes
    var secondaryTextColorRes = android.R.color.black

    /**
     * Get/sets the resource for the hint color
     */
    @get:ColorRes
    var hintColorRes = android.R.color.darker_gray

    /**
     * Get/sets the resource for the stroke color
     */
    @get:ColorRes
    var strokeColorRes = android.R.color.holo_blue_dark

    /**
     * Get/sets the resource for the outline color
     */
    @get:ColorRes
    var outlineColorRes = android.R.color.holo_red_dark

    /**
     * Get/sets the resource for the button text color
     */
    @get:ColorRes
    var buttonTextColorRes = android.R.color.white

    /**
     * Get/sets the resource for the light color
     */
    @get:ColorRes
    var lightColorRes = android.R.color.white

    /**
     * Get/sets the resource for the controls color
     */
    @get:ColorRes
    var iconColorRes = android.R.color.holo_blue_dark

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
     * Get/sets the resource for the image color
     */
    @get:ColorRes
    var controlColorRes = android.R.color.holo_blue_dark

    /**
     * Get/sets the resource for the secondary accent color
     */
    @get:ColorRes
    var accentSecondaryColorRes = android.R.color.holo_blue_light

    /**
     * Get/sets the resource for the ghost color
     */
    @get:ColorRes
    var ghostColorRes = android.R.color.white

    /**
     * Get/sets the resource for the subtle color
     */
    @get:ColorRes
    var subtleColorRes = android.R.color.darker_gray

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
     * Get/sets the default color for the text color
     */
    var defaultTextColor = Color.BLACK

    /**
     * Get/sets the default color for the accent color
     */
    var defaultAccentColor = Color.CYAN

    /**
     * Get/sets the default color for the highlight color
     */
    var defaultHighlightColor = Color.CYAN

    /**
     * Get/sets the default color for the subtle text color
     */
    var defaultSecondaryTextColor = Color.BLACK

    /**
     * Get/sets the default color for the hint color
     */
    var defaultHintColor = Color.DKGRAY

    /**
     * Get/sets the default color for the stroke color
     */
    var defaultStrokeColor = Color.BLUE

    /**
     * Get/sets the default color for the outline color
     */
    var defaultOutlineColor = Color.RED

    /**
     * Get/sets the default color for the text color
     */
    var defaultButtonTextColor = Color.WHITE

    /**
     * Get/sets the default color for the light color
     */
    var defaultLightColor = Color.WHITE

    /**
     * Get/sets the default color for the controls color
     */
    var defaultIconColor = Color.BLUE

    /**
     * Get/sets the default color for the subtitle color
     */
    var defaultSubtitleColor = Color.BLACK

    /**
     * Get/sets the default color for the section background color
     */
    var defaultSectionBackgroundColor = Color.TRANSPARENT

    /**
     * Get/sets the default color for the image color
     */
    var defaultControlColor = Color.BLUE

    /**
     * Get/sets the default color for the secondary accent color
     */
    var defaultAccentSecondaryColor = Color.CYAN

    /**
     * Get/sets the default color for the ghost color
     */
    var defaultGhostColor = Color.WHITE

    /**
     * Get/sets the default color for the subtle color
     */
    var defaultSubtleColor = Color.DKGRAY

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
        // This is true unless both iconColorRes and defaultIconColor are 0. Color.TRANSPARENT is
        // 0, so a transparent default combined with a 0 resource turns tinting off.
        return (iconColorRes != 0 || defaultIconColor != 0)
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
     * Gets the button text color
     */
    fun getButtonTextColor(context: Context): Int {
        return if (buttonTextColorRes == 0) defaultButtonTextColor else ContextCompat.getColor(context, buttonTextColorRes)
    }

    /**
     * Gets the outline color
     */
    fun getOutlineColor(context: Context): Int {
        return if (outlineColorRes == 0) defaultOutlineColor else ContextCompat.getColor(context, outlineColorRes)
    }

    /**
     * Gets the icon color
     */
    fun getIconColor(context: Context): Int {
        return if (!hasTint()) {
            // 0 is Color.TRANSPARENT, so callers get "no tint" rather than a visible color.
            0
        } else {
            if (iconColorRes == 0) defaultIconColor else ContextCompat.getColor(context, iconColorRes)
        }
    }

    /**
     * Gets the light color
     */
    fun getLightColor(context: Context): Int {
        return if (lightColorRes == 0) defaultLightColor else ContextCompat.getColor(context, lightColorRes)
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
     * Gets the accent secondary color
     */
    fun getAccentSecondaryColor(context: Context): Int {
        return if (accentSecondaryColorRes == 0) defaultAccentSecondaryColor else ContextCompat.getColor(context, accentSecondaryColorRes)
    }

    /**
     * Gets the ghost color
     */
    fun getGhostColor(context: Context): Int {
        return if (ghostColorRes == 0) defaultGhostColor else ContextCompat.getColor(context, ghostColorRes)
    }

    /**
     * Gets the controls color
     */
    fun getControlColor(context: Context): Int {
        return if (controlColorRes == 0) defaultControlColor else ContextCompat.getColor(context, controlColorRes)
    }

    /**
     * Gets the primary color
     */
    fun getPrimaryColor(context: Context): Int {
        return if (primaryColorRes == 0) defaultPrimaryColor else ContextCompat.getColor(context, primaryColorRes)
    }

    /**
     * Gets the text color
     */
    fun getTextColor(context: Context): Int {
        return if (textColorRes == 0) defaultTextColor else ContextCompat.getColor(context, textColorRes)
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
     * Returns the subtle color to use for general text using the "secondary" color
     * @param context application context
     * @return color value to use
     */
    fun getSubtleColor(context: Context): Int {
        // This getter reads secondaryTextColorRes and defaultSecondaryTextColor, not the subtle
        // pair.
        return if (secondaryTextColorRes == 0) defaultSecondaryTextColor else ContextCompat.getColor(context, secondaryTextColorRes)
    }

    /**
     * Gets the hint text color
     */
    fun getHintColor(context: Context): Int {
        return if (hintColorRes == 0) defaultHintColor else ContextCompat.getColor(context, hintColorRes)
    }

    /**
     * Gets the subtle color for texts
     */
    fun getSecondaryTextColor(context: Context): Int {
        // This getter reads subtleColorRes and defaultSubtleColor, not the secondaryText pair.
        return if (subtleColorRes == 0) defaultSubtleColor else ContextCompat.getColor(context, subtleColorRes)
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
