package financial.atomic.auth

import financial.atomic.transact.Transact
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores and reads values in the Transact delegate's preferences, which hold only text.
 * setStorageItem saves object values as JSON text, and getStorageItem turns such text back into an
 * object before emitting it with its key.
 */
suspend fun getStorageItem(transact: Transact, message: JSONObject) {
    val key = message.getString("key")
    val storedValue = transact.delegate.getPreference(key)
    // Values holding JSON are sent back as objects, anything else as the raw string
    val value = try {
        JSONObject(storedValue ?: "")
    } catch (_: JSONException) {
        storedValue
    }

    transact.emit(
        Transact.Event.STORAGE_RESPONSE,
        JSONObject()
            .put("key", key)
            .put("value", value)
    )
}

suspend fun setStorageItem(transact: Transact, message: JSONObject) {
    val key = message.getString("key")
    // A plain string value makes getJSONObject throw, so it is stored as given.
    val value = try {
        message.getJSONObject("value").toString()
    } catch (_: JSONException) {
        message.getString("value")
    }

    transact.delegate.putPreference(key, value)
}
