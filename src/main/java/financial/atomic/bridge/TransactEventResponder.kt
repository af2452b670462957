/*
 * Passes each event's JSON data to Transact.bridgeRequest and suspends until that call returns. An
 * event whose data is null sends nothing.
 */
package financial.atomic.bridge

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import org.json.JSONObject

class TransactEventResponder(private val transact: Transact) {

    suspend fun respond(event: Emitter.Event<JSONObject>) {
        transact.tag
        event.type
        event.data.toString()
        event.data?.let {
            transact.bridgeRequest(it)
        }
    }
}
