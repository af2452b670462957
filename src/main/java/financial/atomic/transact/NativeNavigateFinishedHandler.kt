/*
 * Passes the data of a native-navigate-finished event on to Transact as a native event, returning
 * early when the data is null.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

internal class NativeNavigateFinishedHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject?>) {
        val data = event.data ?: return
        transact.dispatchNativeEvent(Transact.Event.NATIVE_NAVIGATE_FINISHED.value, data)
    }
}
