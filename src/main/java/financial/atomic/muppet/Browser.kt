/*
 * Hosts pages in one full-size FrameLayout. Each added WebView is wrapped in a Page, kept in a
 * list and stacked as a full-size child, so the latest page draws on top. Cookies are cleared
 * through the process-wide CookieManager.
 */
package financial.atomic.muppet

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Browser(private val context: Context) {
    private val container by lazy {
        FrameLayout(
            context
        )
    }
    private val pages = arrayListOf<Page>()

    val view: FrameLayout
        get() = container

    init {
        container.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Switches to the main thread and suspends until removeAllCookies calls back, returning the
     * Boolean it reports.
     */
    suspend fun clearAllCookies() = withContext(Dispatchers.Main) {
        suspendCoroutine { cont ->
            cookieManager.removeAllCookies { cont.resume(it) }
        }
    }

    private val cookieManager: CookieManager
        get() = CookieManager.getInstance()

    fun addPage(webView: WebView): Page {
        return Page(this, webView).apply {
            pages.add(this)
            this@Browser.container.addView(
                this.view, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
    }
}
