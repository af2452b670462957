/*
 * Implements StorageInterface over a private SharedPreferences file, passing every key through the
 * adapter's encrypt before use. A read finds the entry written under the same plain key only if
 * encrypt gives the same output for the same input. Strings, numbers and set elements are stored
 * as encrypted strings, with numbers written via toString and parsed back on read. Booleans are
 * stored unencrypted under the encrypted key. When no adapter is given, a DefaultEncryptionAdapter
 * is built from the same context and name.
 */
package com.pelvinex.mobileEnablement.displayCard.storage

import android.content.Context
import android.content.SharedPreferences

import com.pelvinex.mobileEnablement.displayCard.crypto.DefaultEncryptionAdapter
import com.pelvinex.mobileFoundation.storage.EncryptionAdapter
import com.pelvinex.mobileFoundation.storage.StorageInterface

class EncryptedStorage(context: Context, encryptionAdapter: EncryptionAdapter?, name: String) : StorageInterface {

    private val preferences: SharedPreferences
    private val adapter: EncryptionAdapter = encryptionAdapter ?: DefaultEncryptionAdapter(context,name)

    init {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    override fun put(key: String, value: Int) {
        putEncrypted(key, value.toString())
    }

    override fun put(key: String, value: Boolean) {
        val ecnryptedKey = adapter.encrypt(key)

        preferences.edit().putBoolean(ecnryptedKey, value).apply()
    }

    override fun put(key: String, value: Long) {
        putEncrypted(key, value.toString())
    }

    override fun put(key: String, value: Float) {
        putEncrypted(key, value.toString())
    }

    override fun put(key: String, value: String) {
        putEncrypted(key, value)
    }

    override fun put(key: String, values: Set<String>) {
        val ecnryptedKey = adapter.encrypt(key)
        // Each element is encrypted on its own; getStringSet decrypts them one by one the same
        // way.
        val encryptedValues = values.map { adapter.encrypt(it) }.toSet()

        preferences.edit().putStringSet(ecnryptedKey, encryptedValues).apply()
    }

    private fun getDecrypted(key: String): String? {
        val ecnryptedKey = adapter.encrypt(key)
        if (preferences.contains(ecnryptedKey)) {
            // The empty-string fallback only satisfies the nullable return type, since contains
            // was checked just above.
            val encrypted = preferences.getString(ecnryptedKey, "") ?: ""

            return adapter.decrypt(encrypted)
        } else {
            return null
        }
    }

    private fun putEncrypted(key: String, value: String) {
        val ecnryptedKey = adapter.encrypt(key)

        val encryptedValue = adapter.encrypt(value)

        preferences.edit().putString(ecnryptedKey, encryptedValue).apply()
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background; clear
     * wipes every entry in the file.
     */
    override fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * getAll and getAllKeys return the raw stored map, so keys and non-Boolean values come back
     * still encrypted.
     */
    override fun getAll(): Map<String, *> = preferences.all

    override fun getAllKeys(): Set<String> = preferences.all.keys

    /**
     * Matching put(Boolean), the value is read as a plain Boolean stored under the encrypted key.
     */
    override fun getBoolean(key: String): Boolean? {
        val ecnryptedKey = adapter.encrypt(key)

        if (preferences.contains(ecnryptedKey)) {
            return preferences.getBoolean(ecnryptedKey, false)
        } else {
            return null
        }
    }

    override fun getFloat(key: String): Float? {
        // A decrypted value that fails to parse yields null, the same as a missing key; e.g. "1.5"
        // gives 1.5f, while "abc" gives null.
        return getDecrypted(key)?.toFloatOrNull()
    }

    /**
     * e.g. a stored "42" gives 42, but "4.2" gives null, because toIntOrNull rejects decimals.
     */
    override fun getInt(key: String): Int? {
        return getDecrypted(key)?.toIntOrNull()
    }

    override fun getLong(key: String): Long? {
        return getDecrypted(key)?.toLongOrNull()
    }

    override fun getString(key: String): String? {
        return getDecrypted(key)
    }

    override fun getStringSet(key: String): Set<String>? {
        val ecnryptedKey = adapter.encrypt(key)
        if (preferences.contains(ecnryptedKey)) {
            val encryptedValues = preferences.getStringSet(ecnryptedKey, setOf())
            return encryptedValues?.map{adapter.decrypt(it)}?.toSet()
        } else {
            return null
        }
    }

    override fun remove(key: String) {
        // Only the entry under the encrypted form of key is removed, so the caller passes the same
        // plain key used in put.
        val ecnryptedKey = adapter.encrypt(key)
        preferences.edit().remove(ecnryptedKey).apply()
    }
}
