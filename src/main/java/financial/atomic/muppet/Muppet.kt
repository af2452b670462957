/*
 * Applies process-wide WebView settings when constructed and creates browsers bound to its
 * context.
 */
package financial.atomic.muppet

import android.content.Context
import android.webkit.WebView

class Muppet(private val context: Context, dataDirectorySuffix: String?, debug: Boolean) {
    init {
        WebView.setWebContentsDebuggingEnabled(debug)
        if (dataDirectorySuffix != null) {
            // setDataDirectorySuffix throws IllegalStateException once a WebView is in use; that
            // case is ignored.
            try {
                WebView.setDataDirectorySuffix(dataDirectorySuffix)
            } catch (ignored: IllegalStateException) {
            }
        }
    }

    fun createBrowser(): Browser {
        return Browser(context)
    }
}
