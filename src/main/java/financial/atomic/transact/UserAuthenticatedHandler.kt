/*
 * Starts the Transact session, then dispatches a user-authenticated native event with no payload,
 * ignoring the event's data.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

internal class UserAuthenticatedHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject?>) {
        transact.startSession()
        transact.dispatchNativeEvent(Transact.Event.USER_AUTHENTICATED.value)
    }
}
