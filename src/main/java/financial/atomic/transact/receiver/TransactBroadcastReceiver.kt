/*
 * Dispatches each broadcast by its type extra, compared with Transact.Event names, to onClose,
 * onFinish or onInteraction with the parsed data. Subclasses override only what they need; the
 * defaults do nothing.
 */
package financial.atomic.transact.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import financial.atomic.transact.Transact
import org.json.JSONObject

/** The app's end of the transact events (Transact.registerReceiver): each reaches its own method with its data. */
abstract class TransactBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // No data extra gives an empty object. Text that is not JSON makes the constructor throw.
        val data = JSONObject(intent.getStringExtra("data") ?: "{}")
        // Any other type, or no type, calls nothing.
        when (intent.getStringExtra("type")) {
            Transact.Event.CLOSE.name -> onClose(data)
            Transact.Event.FINISH.name -> onFinish(data)
            Transact.Event.INTERACTION.name -> onInteraction(data)
        }
    }

    open fun onClose(data: JSONObject) {}

    open fun onFinish(data: JSONObject) {}

    open fun onInteraction(data: JSONObject) {}
}
