/*
 * Emits one named event with an optional payload through the emitter that the provider supplies,
 * after resolving the name to a Transact event.
 */
package financial.atomic.transact

import android.util.Log
import financial.atomic.bridge.EmitterProvider
import org.json.JSONObject

internal class EventSender(
    private val client: EmitterProvider,
    private val eventName: String,
    private val payload: JSONObject?
) {
    suspend fun send() {
        try {
            client.getEmitter().emit(Transact.Event.findByValue(eventName), payload)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Invalid Event Type: $eventName", e)
        }
    }

    companion object {
        private const val TAG = "TransactEvents"
    }
}
