/*
 * Stores string preferences in encrypted SharedPreferences, which are opened in the background on
 * the Transact scope when the store is constructed. Reads and writes suspend until that opening
 * finishes. If opening threw, reads return the given default and writes are dropped.
 */
package financial.atomic.bridge

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import financial.atomic.transact.Transact
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PreferenceStore(val transact: Transact) {

    /**
     * Readers and writers suspend on this until the encrypted store has been opened; null when it could not be.
     */
    private val preferencesDeferred = CompletableDeferred<SharedPreferences?>()

    init {
        // Opening runs on Dispatchers.Default, so the constructor does not wait for key creation
        // or file setup.
        transact.scope.launch(Dispatchers.Default) {
            try {
                val context = transact.context
                val masterKey = MasterKey
                    .Builder(context.applicationContext, "_financial_atomic_transact_storage_mk_")
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val preferences = EncryptedSharedPreferences.create(
                    context.applicationContext,
                    "financial.atomic.transact.storage",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                preferencesDeferred.complete(preferences)
            } catch (_: Throwable) {
                preferencesDeferred.complete(null)
            }
        }
    }

    internal suspend fun getPreference(key: String, defaultValue: String? = null): String? {
        // A store that failed to open yields defaultValue, the same as a missing key.
        val preferences = preferencesDeferred.await() ?: return defaultValue
        return preferences.getString(key, defaultValue)
    }

    internal suspend fun putPreference(key: String, value: String?) {
        val preferences = preferencesDeferred.await() ?: return
        // Puts made through this store are serialized on the shared preferences instance.
        synchronized(preferences) {
            preferences.edit()
                .apply {
                    // A null value removes the key, so a later get returns the caller's default.
                    if (value != null) {
                        putString(key, value)
                    } else {
                        remove(key)
                    }
                }
                .apply()
        }
    }
}
