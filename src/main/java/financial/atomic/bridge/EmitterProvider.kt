package financial.atomic.bridge

import android.webkit.JavascriptInterface
import financial.atomic.transact.EventSender
import financial.atomic.transact.Transact
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The "TransactEvents" object of both pages: `TransactEvents.emit(type, json)` hands the event to
 * the transact emitter, on its scope.
 */
class EmitterProvider(private val transact: Transact) {
    fun getEmitter(): Transact = transact

    @JavascriptInterface
    fun emit(eventName: String, payload: String?) {
        val data = payload?.let { JSONObject(it) }
        transact.scope.launch { EventSender(this@EmitterProvider, eventName, data).send() }
    }
}
