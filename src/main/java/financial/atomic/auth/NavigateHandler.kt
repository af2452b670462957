/*
 * Navigates the page to the payload's URL and, on the next finished event, emits a
 * navigate-finished event echoing the request id with an empty payload.
 */
package financial.atomic.auth

import financial.atomic.muppet.Page
import financial.atomic.transact.Transact
import org.json.JSONObject

internal object NavigateHandler {
	suspend fun navigate(automation: AutomationController, page: Page, request: JSONObject) {
		val payload = request.getJSONObject("payload")
		val url = payload.getString("url")
		val timeout = payload.optJSONObject("options")?.optInt("timeout")
		// TODO Add timeout handler
		page.once(Page.Event.finished) {
			automation.transact.emit(
				Transact.Event.NATIVE_NAVIGATE_FINISHED,
				JSONObject()
					.put("id", request.getString("id"))
					.put("type", Transact.Event.NATIVE_NAVIGATE_FINISHED.value)
					.put("payload", JSONObject())
			)
		}
		// The listener is registered before navigating so an early finish is not missed.
		page.navigate(url)
	}
}
