/*
 * Stateless UI helpers for the framework's screens: WebView force-dark from the current night
 * mode, locking and restoring activity orientation, a short entrance animation, keyboard hiding,
 * toolbar and drawable tinting from UISchema colours, and an alert dialog posted to the main
 * thread. Most helpers stand alone, but getNightModeFlags feeds applyForceDark, and
 * getTintedDrawable feeds both createBitmapFromDrawable and the dialog icon.
 * restoreManifestOrientation undoes a lock set by toggleScreenOrientation by reapplying the
 * orientation declared for the activity.
 */
package com.alvetec.rdcframework.views

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewFeature
import com.alvetec.rdcframework.AppExecutors
import com.alvetec.rdcframework.R

object VIPViewUtils {

    fun applyForceDark(context: Context, settings: WebSettings) {
        // Web dark mode support for SDK >= 29
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Force dark is only touched when the WebView build supports it; otherwise the page
            // keeps its own styling.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                // Only the night bits of uiMode are compared, so the result is YES, NO or
                // UNDEFINED.
                val nightModeFlags: Int = getNightModeFlags( context)
                // When the mode is UNDEFINED neither branch runs and the existing forceDark
                // setting is left as it was.
                if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                    settings.forceDark = WebSettings.FORCE_DARK_ON
                } else if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
                    settings.forceDark = WebSettings.FORCE_DARK_OFF
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun toggleScreenOrientation(activity: Activity) {
        try {
            // Locks the activity to its current orientation. The sensor variants still allow a 180
            // degree flip within that orientation, and any other value, such as undefined, leaves
            // the request unchanged.
            val orientation = activity.resources.configuration.orientation
            when (orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                Configuration.ORIENTATION_PORTRAIT -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        } catch (e: Exception) {
            // Failures are printed and swallowed, so the activity keeps whatever orientation it
            // had.
            e.printStackTrace()
        }
    }

    fun restoreManifestOrientation(activity: Activity) {
        try {
            val pm = activity.packageManager
            val componentName = activity.componentName
            // Reads the orientation declared for this activity. If none is declared this is
            // unspecified, which hands control back to the system. A lookup failure is caught
            // below.
            val ai = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA)
            activity.requestedOrientation = ai.screenOrientation
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun animateRotateAndScale(img: ImageView?, scaleFrom: Float, scaleTo: Float) {
        val set = AnimatorSet()
        // ObjectAnimator finds these properties by name, so each string must match a View setter:
        // rotation, scaleX, scaleY and alpha.
        val seq = ObjectAnimator.ofFloat(img, "rotation", 0f, 360f)
        val seqx = ObjectAnimator.ofFloat(img, "scaleX", scaleFrom, scaleTo)
        val seqy = ObjectAnimator.ofFloat(img, "scaleY", scaleFrom, scaleTo)
        // Alpha starts at 0, so the view fades in while it spins one full turn and scales from
        // scaleFrom to scaleTo.
        val alpha = ObjectAnimator.ofFloat(img, "alpha", 0.0f, 1.0f)
        set.playTogether(*arrayOf<Animator>(seq, seqx, seqy, alpha))
        // All four animators share this 400 ms duration because they are played together in one
        // set.
        set.duration = 400L
        set.start()
    }

    fun hideKeyboard(context: Context, v: View) {
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hiding is skipped when no input method is active; the flags value 0 requests no special
        // behaviour.
        if (inputManager.isActive) {
            inputManager.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    fun styleToolbar(context: Context, toolbar: Toolbar) {
        // The context must be an Activity, because its window is needed for the status bar colour;
        // any other context makes this cast throw ClassCastException.
        val w = context as Activity
        val s = UISchema.instance

        w.window.statusBarColor = s.getPrimaryDarkColor(context)
        toolbar.setBackgroundColor(s.getPrimaryColor(context))
        toolbar.setTitleTextColor(s.getBarLabelColor(context))
        // Icons are tinted only when the schema asks for a tint. A null icon is skipped, and icons
        // set on the toolbar after this call are not tinted.
        if (s.hasTint()) {
            val color = s.getBarButtonColor(context)
            // Toolbar navigation icon
            val navIcon = toolbar.navigationIcon
            navIcon?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            // Toolbar overflow menu icon
            val ovrIcon = toolbar.overflowIcon
            ovrIcon?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    fun createBitmapFromDrawable(context: Context, drawableResource: Int, color: Int): Bitmap {
        val mutateIcon = getTintedDrawable(context, drawableResource, color).mutate()
        // The bitmap takes the drawable's intrinsic size. Bitmap.createBitmap rejects a width or
        // height of zero or less, so the drawable must report a real size.
        val bitmap = Bitmap.createBitmap(mutateIcon.intrinsicWidth, mutateIcon.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        mutateIcon.setBounds(0, 0, canvas.width, canvas.height)
        mutateIcon.draw(canvas)
        return bitmap
    }

    fun getTintedDrawable(context: Context, drawableResource: Int, color: Int): Drawable {
        // The drawable must resolve, since a null result throws here.
        val base = ContextCompat.getDrawable(context, drawableResource)!!
        // mutate gives this copy its own state, so the colour filter does not leak into other
        // users of the same cached drawable.
        val mutateIcon = base.mutate()
        // SRC_IN keeps the drawable's alpha shape and replaces every visible pixel with the given
        // colour.
        val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        mutateIcon.colorFilter = filter
        return mutateIcon
    }

    fun getScreenWidth(activity: Activity?): Int {
        val s = UISchema.instance
        // The activity must not be null; the screen width is taken from the x component of
        // UISchema's screen size.
        return s.getScreenSize(activity!!).x
    }

    fun setTextViewTypeface(textView: TextView, f: Typeface?) {
        // A null typeface leaves the view's current typeface in place.
        if (f != null) {
            textView.typeface = f
        }
    }

    fun createAlertDialogOnMainThread(context: Context, title: String?, error: String?) {

        // The dialog is built and shown inside a task on the main-thread executor, so callers on
        // background threads can use this method.
        AppExecutors.getInstance().mainThread.execute {
            val alert = AlertDialog.Builder(context)
            alert.setTitle(title)
                    .setMessage(error)
                    .setIcon(getTintedDrawable(context, R.drawable.ic_alert, UISchema.instance.getWarningColor(context)))
                    .setCancelable(false)
                    .setPositiveButton(context.resources.getString(R.string.ok)) { dialogInterface, i ->
                        dialogInterface.dismiss()
                        // don't close activity
                    }
            val alertDialog = alert.create()
            alertDialog.show()
        }
    }

    fun resolveThemeColor(context: Context, attr: Int): Int {
        val typedValue = TypedValue()
        val theme = context.theme
        // With resolveRefs true, a reference chain ends in a resource. Only resourceId is read, so
        // attr must resolve to a colour resource and not to a literal colour value.
        theme.resolveAttribute(attr, typedValue, true)
        return ContextCompat.getColor(context, typedValue.resourceId)
    }

    fun getNightModeFlags(context: Context): Int {
        val configuration = context.resources.configuration
        // The mask strips every non-night bit of uiMode, so the result compares directly against
        // the UI_MODE_NIGHT constants.
        return configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    }
}
