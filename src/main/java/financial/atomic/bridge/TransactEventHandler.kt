package financial.atomic.bridge

import financial.atomic.muppet.Emitter
import financial.atomic.muppet.Page
import financial.atomic.transact.Transact
import financial.atomic.web.PageLoaderBlock
import org.json.JSONObject

class TransactEventHandler(private val transact: Transact) {
    suspend fun handle(event: Emitter.Event<JSONObject>) {
        // React to specific UI events before forwarding them
        val id = event.data?.optString("name");
        // A null or unlisted name skips straight to forwarding.
        when (id) {
            "Clicked Button To Start Authentication" -> {
                // The cast throws if the page view is not a PageLoaderBlock.
                val view = transact.page.view as PageLoaderBlock
                view.navigable = false
            }
            "Clicked Continue From Welcome Page" -> {
                transact.page.once(Page.Event.finished) {
                    transact.page.awaitFinished()
                }
            }
        }

        // Every event is forwarded, including those handled above.
        transact.broadcastEvent(event)
    }
}
