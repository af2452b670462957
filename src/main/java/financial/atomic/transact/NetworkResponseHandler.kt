/*
 * Passes the data of a network-response event on to Transact as a native event, returning early
 * when the data is null.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

internal class NetworkResponseHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject?>) {
        val data = event.data ?: return
        transact.dispatchNativeEvent(Transact.Event.NETWORK_RESPONSE.value, data)
    }
}
