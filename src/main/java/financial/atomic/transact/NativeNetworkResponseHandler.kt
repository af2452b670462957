/*
 * Relays the data of a native network response to Transact as a native event, skipping events
 * whose data is null.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

internal class NativeNetworkResponseHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject?>) {
        val data = event.data ?: return
        transact.dispatchNativeEvent(Transact.Event.NATIVE_NETWORK_RESPONSE.value, data)
    }
}
