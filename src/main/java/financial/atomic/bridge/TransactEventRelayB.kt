/*
 * Wraps a Transact as a callable, so invoking it with an event broadcasts that event unchanged.
 */
package financial.atomic.bridge

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact

/**
 * Relays events to [Transact.broadcastEvent].
 */
internal class TransactEventRelayB(private val receiver: Transact) {
    suspend operator fun invoke(event: Emitter.Event<*>) = receiver.broadcastEvent(event)
}
