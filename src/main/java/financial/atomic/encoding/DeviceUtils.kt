/*
 * Reports whether the context's current configuration is in night mode.
 */
package financial.atomic.encoding

import android.content.Context
import android.content.res.Configuration
import android.os.Build

fun Context.isNightMode(): Boolean = resources.configuration.run {
    // API 30 and later expose isNightModeActive; older versions mask uiMode for the night bits.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        isNightModeActive
    } else {
        uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
}
