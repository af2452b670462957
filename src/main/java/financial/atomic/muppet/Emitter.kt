/*
 * Dispatches named events to suspend handlers, kept per event type in a concurrent map of
 * concurrent sets. Handlers register through on, onRemovable or once, each returning the handler
 * so it can later be passed to off. Enum types are reduced to their names. emit runs the type's
 * handlers one after another and returns the event it built.
 */
package financial.atomic.muppet

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

open class Emitter<T> {
    class Event<out T>(val type: String, val data: T?)
    data class Item<T>(
        val handler: suspend (Event<T>) -> Unit,
        val removable: Boolean = true,
        val once: Boolean = false
    ) {
        /**
         * Items are equal by handler alone, so a handler is stored once per type whatever its
         * flags, and off can find it with a fresh Item.
         */
        override fun equals(other: Any?): Boolean {
            return if (other !is Item<*>) {
                super.equals(other)
            } else {
                handler == other.handler
            }
        }

        override fun hashCode(): Int {
            return handler.hashCode()
        }
    }

    private val handlers = ConcurrentHashMap<Any?, MutableSet<Item<T>>>()

    private fun register(type: String, item: Item<T>): suspend (Event<T>) -> Unit {
        var set = handlers[type]

        // putIfAbsent stops two racing registrations from each storing a set; the loser adopts the
        // stored one so no handler is lost.
        if (set == null) {
            set = Collections.newSetFromMap(
                ConcurrentHashMap<Item<T>, Boolean>()
            )
            val prevSet = handlers.putIfAbsent(type, set)

            if (prevSet != null) set = prevSet
        }

        set.add(item)

        return item.handler
    }

    private suspend fun dispatch(event: Event<T>): Event<T> {
        val set = handlers[event.type] ?: return event

        for (item in set) {
            // A once item is removed before its handler runs, so an emit of the same type from
            // inside that handler does not call it again.
            if (item.once) {
                off(event.type, item.handler)
            }

            item.handler(event)
        }

        return event
    }

    suspend fun emit(type: String, data: T? = null): Event<T> = dispatch(Event(type, data))

    suspend fun emit(type: Enum<*>, data: T? = null): Event<T> = emit(type.name, data)

    private fun off(type: String, handler: (suspend (Event<T>) -> Unit)?) {
        // Without a handler only removable items go, so handlers registered with onRemovable and
        // removable false survive.
        if (handler == null) {
            handlers[type]?.run { forEach { if (it.removable) handlers[type]?.remove(it) } }
        } else handlers[type]?.remove(Item(handler))
    }

    fun off(type: Enum<*>, handler: (suspend (Event<T>) -> Unit)?) {
        off(type.name, handler)
    }

    private fun once(type: String, handler: suspend (Event<T>) -> Unit): suspend (Event<T>) -> Unit {
        return register(
            type, Item(handler = handler, once = true)
        )
    }

    fun once(type: Enum<*>, handler: suspend (Event<T>) -> Unit): suspend (Event<T>) -> Unit =
        once(
            type.name, handler
        )

    fun onRemovable(
        type: Enum<*>,
        removable: Boolean,
        handler: suspend (Event<T>) -> Unit
    ): suspend (Event<T>) -> Unit {
        return register(type.name, Item(handler = handler, removable = removable))
    }

    fun on(type: Enum<*>, handler: suspend (Event<T>) -> Unit): suspend (Event<T>) -> Unit {
        return register(type.name, Item(handler = handler))
    }
}
