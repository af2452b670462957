/*
 * A WebView that takes the back and forward keys itself whenever it has history in that direction.
 */
package financial.atomic.web

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.webkit.WebView
import financial.atomic.transact.Transact

@SuppressLint("ViewConstructor")
internal class PageLoaderBlock(val transact: Transact) :
    WebView(transact.context) {
    var navigable: Boolean = true

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // With history, the key is consumed even when navigable is false, so disabling
                // navigation blocks the move without handing the key to the host.
                if (canGoBack()) {
                    if (navigable) goBack()
                    true
                } else super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_FORWARD -> {
                if (canGoForward()) {
                    if (navigable) goForward()
                    true
                } else super.onKeyDown(keyCode, event)
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
