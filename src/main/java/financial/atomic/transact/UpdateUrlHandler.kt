/*
 * Forwards the JSON data of an update-url event to Transact as a native event, ignoring events
 * that carry none.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

internal class UpdateUrlHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject?>) {
        val data = event.data ?: return
        transact.dispatchNativeEvent(Transact.Event.UPDATE_URL.value, data)
    }
}
