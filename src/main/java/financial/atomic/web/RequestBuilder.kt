/*
 * A WebView whose back key, once its history runs out, leaves the auth flow instead of passing the
 * key on.
 */
package financial.atomic.web

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.webkit.WebView
import financial.atomic.transact.Transact
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
internal class RequestBuilder(val transact: Transact) : WebView(transact.context) {
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (canGoBack()) {
                    goBack()
                } else {
                    // The back key is consumed either way. With no history an EXIT_AUTH native
                    // event is sent and then a new session started, in that order, on transact's
                    // scope.
                    transact.scope.launch {
                        transact.dispatchNativeEvent(Transact.Event.EXIT_AUTH.value)

                        transact.startSession()
                    }
                }
                true
            }
            KeyEvent.KEYCODE_FORWARD -> {
                if (canGoForward()) {
                    goForward()
                    true
                } else super.onKeyDown(keyCode, event)
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

}
