/*
 * Sends the data of each emitted event into the page as an UPDATE_DOM_STATE native event. Events
 * with null data are dropped.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter

import org.json.JSONObject

class DomStateEventHandler(private val transact: Transact): suspend (Emitter.Event<JSONObject>) -> Unit {
    override suspend fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.dispatchNativeEvent(Transact.Event.UPDATE_DOM_STATE.value, it)
        }
    }
}
