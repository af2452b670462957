/*
 * Relays the data of a storage-response event to Transact as a native event, skipping events whose
 * data is null.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

internal class StorageResponseHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject?>) {
        val data = event.data ?: return
        transact.dispatchNativeEvent(Transact.Event.STORAGE_RESPONSE.value, data)
    }
}
