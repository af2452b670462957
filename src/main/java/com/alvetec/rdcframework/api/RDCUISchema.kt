/*
 * Holds a mutable set of UI theming choices, such as display toggles, a theme resource id and
 * style name, paired colors, typefaces, images and a button-style callback, which callers fill in
 * field by field after a no-argument construction. Every field has a default, so an untouched
 * instance has its toggles at their defaults and everything else null. Each color comes as a pair:
 * a direct ARGB Int and a resource id. describe() collapses each pair into one readable value.
 * describe() only reads fields and builds text. Nothing here validates values, looks up resources
 * or applies the settings, so fields may be set in any order.
 */
package com.alvetec.rdcframework.api

import android.graphics.Bitmap
import android.graphics.Typeface

/**
 * Has no constructor parameters and no companion or shared state, so each instance carries its own
 * independent copy of every setting.
 */
class RDCUISchema {
        // ** BASIC THEMING OPTIONS **/

        var showColorThumbs: Boolean = true

        var showAnimations: Boolean = true

        var showButtonImages: Boolean = true

        /**
         * Unlike the three toggles above, this one defaults to false, so dividers stay off unless
         * a caller turns them on.
         */
        var showDividers: Boolean = false

        /**
         * Null means no theme resource was given. describe() prints the raw Int, not a resource
         * name.
         */
        var themeResourceId: Int? = null

        /**
         * Stored exactly as given, and no format is checked here.
         */
        var styleName: String? = null

        // ** COLOR **/

        //-- Each color can be set directly or as a color resource id; describe() prefers the direct value.

        var colorBackgroundSecondary: Int? = null

        /**
         * When the direct color of the same pair is non-null, describe() shows no trace of this
         * id.
         */
        var colorBackgroundSecondaryResId: Int? = null

        /**
         * Direct values are packed ARGB Ints. For example, 0xFF2196F3.toInt() is negative as an
         * Int, yet describe() prints it as #ff2196f3, because %x formats the 32 bits as unsigned
         * hex.
         */
        var colorPrimary: Int? = null

        var colorPrimaryResId: Int? = null

        var colorPrimaryDark: Int? = null

        var colorPrimaryDarkResId: Int? = null

        var colorAccent: Int? = null

        var colorAccentResId: Int? = null

        var colorOnPrimary: Int? = null

        var colorOnPrimaryResId: Int? = null

        var colorTextPrimary: Int? = null

        var colorTextPrimaryResId: Int? = null

        var colorTextSecondary: Int? = null

        var colorTextSecondaryResId: Int? = null

        var colorTextLink: Int? = null

        var colorTextLinkResId: Int? = null

        var colorBadgeBackground: Int? = null

        var colorBadgeBackgroundResId: Int? = null

        var colorBadgeText: Int? = null

        var colorBadgeTextResId: Int? = null

        var colorBarLabel: Int? = null

        var colorBarLabelResId: Int? = null

        var colorBarButton: Int? = null

        var colorBarButtonResId: Int? = null

        var colorSectionHeaderLabel: Int? = null

        var colorSectionHeaderLabelResId: Int? = null

        var colorSectionHeaderBackground: Int? = null

        var colorSectionHeaderBackgroundResId: Int? = null

        var colorPopoverTint: Int? = null

        var colorPopoverTintResId: Int? = null

        var colorPopoverButtonTint: Int? = null

        var colorPopoverButtonTintResId: Int? = null

        var colorPopoverLabelTint: Int? = null

        var colorPopoverLabelTintResId: Int? = null

        var colorValue: Int? = null

        var colorValueResId: Int? = null

        var colorError: Int? = null

        var colorErrorResId: Int? = null

        var colorWarning: Int? = null

        var colorWarningResId: Int? = null

        var colorSuccess: Int? = null

        var colorSuccessResId: Int? = null

        // ** FONT **/

        var fontBody: Typeface? = null

        /**
         * Typefaces are kept as object references. describe() prints whatever toString() the
         * Typeface gives, or null.
         */
        var fontCaption: Typeface? = null

        var fontSectionHeader: Typeface? = null

        var fontButton: Typeface? = null

        // ** IMAGE **/

        var imageLogo: Bitmap? = null

        /**
         * Unlike the logo, which is a Bitmap, this image is given as a resource id and appears in
         * describe() as a plain number.
         */
        var imageRegulatoryResourceId: Int? = null

        /**
         * Optional, and null means no callback. describe() only prints the object and never
         * invokes it.
         */
        var materialButtonStyleCallback: RDCMaterialButtonStyleCallback? = null

        /**
         * Returns one "* name: value" line per setting listed in the template below. It reads but
         * never changes the instance, so calling it repeatedly, for example for logging, gives the
         * same text until a field is set.
         */
        fun describe(): String {
            // Booleans and the theme id are taken as-is. The string template later renders them as
            // true/false, a number, or the text null.
            val showColorThumbsStr = showColorThumbs
            val showAnimationsStr = showAnimations
            val showButtonImagesStr = showButtonImages
            val showDividersStr = showDividers
            val themeResourceIdStr = themeResourceId

            // Each color pair resolves in three steps: the direct value as zero-padded #aarrggbb
            // hex, else "resId <n>", else the literal text null. For example, 0x00FF00 gives
            // #0000ff00. If that value is null and the resId is 5, the line reads resId 5.
            val colorBackgroundSecondaryStr = colorBackgroundSecondary?.let {
                "#%08x".format(it)
            } ?: colorBackgroundSecondaryResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorPrimaryStr = colorPrimary?.let {
                "#%08x".format(it)
            } ?: colorPrimaryResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorPrimaryDarkStr = colorPrimaryDark?.let {
                "#%08x".format(it)
            } ?: colorPrimaryDarkResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorAccentStr = colorAccent?.let {
                "#%08x".format(it)
            } ?: colorAccentResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorOnPrimaryStr = colorOnPrimary?.let {
                "#%08x".format(it)
            } ?: colorOnPrimaryResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorTextPrimaryStr = colorTextPrimary?.let {
                "#%08x".format(it)
            } ?: colorTextPrimaryResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorTextSecondaryStr = colorTextSecondary?.let {
                "#%08x".format(it)
            } ?: colorTextSecondaryResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorTextLinkStr = colorTextLink?.let {
                "#%08x".format(it)
            } ?: colorTextLinkResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorBadgeBackgroundStr = colorBadgeBackground?.let {
                "#%08x".format(it)
            } ?: colorBadgeBackgroundResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorBadgeTextStr = colorBadgeText?.let {
                "#%08x".format(it)
            } ?: colorBadgeTextResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorBarLabelStr = colorBarLabel?.let {
                "#%08x".format(it)
            } ?: colorBarLabelResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorBarButtonStr = colorBarButton?.let {
                "#%08x".format(it)
            } ?: colorBarButtonResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorSectionHeaderLabelStr = colorSectionHeaderLabel?.let {
                "#%08x".format(it)
            } ?: colorSectionHeaderLabelResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorSectionHeaderBackgroundStr = colorSectionHeaderBackground?.let {
                "#%08x".format(it)
            } ?: colorSectionHeaderBackgroundResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorPopoverTintStr = colorPopoverTint?.let {
                "#%08x".format(it)
            } ?: colorPopoverTintResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorPopoverButtonTintStr = colorPopoverButtonTint?.let {
                "#%08x".format(it)
            } ?: colorPopoverButtonTintResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorPopoverLabelTintStr = colorPopoverLabelTint?.let {
                "#%08x".format(it)
            } ?: colorPopoverLabelTintResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorValueStr = colorValue?.let {
                "#%08x".format(it)
            } ?: colorValueResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorErrorStr = colorError?.let {
                "#%08x".format(it)
            } ?: colorErrorResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorWarningStr = colorWarning?.let {
                "#%08x".format(it)
            } ?: colorWarningResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            val colorSuccessStr = colorSuccess?.let {
                "#%08x".format(it)
            } ?: colorSuccessResId?.let {
                "resId ${it.toString()}"
            } ?: "null"

            // Fonts, the logo and the regulatory id are not converted. The template calls
            // toString() on non-null values and writes null otherwise.
            val fontBodyStr = fontBody
            val fontCaptionStr = fontCaption
            val fontSectionHeaderStr = fontSectionHeader
            val fontButtonStr = fontButton
            val imageLogoStr = imageLogo
            val imageRegulatoryResourceIdStr = imageRegulatoryResourceId

            // Only the reference is captured, so building the text never runs caller code through
            // the callback.
            val materialButtonStyleCallbackStr = materialButtonStyleCallback

            // trimIndent drops the blank first and last lines of the raw string and the shared
            // leading spaces. Each output line therefore starts with "* ", and the result has no
            // leading or trailing newline.
            return """
            * showColorThumbs: $showColorThumbsStr
            * showAnimations: $showAnimationsStr
            * showButtonImages: $showButtonImagesStr
            * showDividers: $showDividersStr
            * themeResourceId: $themeResourceIdStr
            * colorBackgroundSecondary: $colorBackgroundSecondaryStr
            * colorPrimary: $colorPrimaryStr
            * colorPrimaryDark: $colorPrimaryDarkStr
            * colorAccent: $colorAccentStr
            * colorOnPrimary: $colorOnPrimaryStr
            * colorTextPrimary: $colorTextPrimaryStr
            * colorTextSecondary: $colorTextSecondaryStr
            * colorTextLink: $colorTextLinkStr
            * colorBadgeBackground: $colorBadgeBackgroundStr
            * colorBadgeText: $colorBadgeTextStr
            * colorBarLabel: $colorBarLabelStr
            * colorBarButton: $colorBarButtonStr
            * colorSectionHeaderLabel: $colorSectionHeaderLabelStr
            * colorSectionHeaderBackground: $colorSectionHeaderBackgroundStr
            * colorPopoverTint: $colorPopoverTintStr
            * colorPopoverButtonTint: $colorPopoverButtonTintStr
            * colorPopoverLabelTint: $colorPopoverLabelTintStr
            * colorValue: $colorValueStr
            * colorError: $colorErrorStr
            * colorWarning: $colorWarningStr
            * colorSuccess: $colorSuccessStr
            * fontBody: $fontBodyStr
            * fontCaption: $fontCaptionStr
            * fontSectionHeader: $fontSectionHeaderStr
            * fontButton: $fontButtonStr
            * imageLogo: $imageLogoStr
            * imageRegulatoryResourceId: $imageRegulatoryResourceIdStr
            * materialButtonStyleCallback: $materialButtonStyleCallbackStr
        """.trimIndent()
        }
    }
