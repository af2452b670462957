/*
 * Forwards the JSON payload of an evaluate-response event to Transact as a native event, dropping
 * events without data.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

internal class EvaluateResponseHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject?>) {
        val data = event.data ?: return
        transact.dispatchNativeEvent(Transact.Event.EVALUATE_RESPONSE.value, data)
    }
}
