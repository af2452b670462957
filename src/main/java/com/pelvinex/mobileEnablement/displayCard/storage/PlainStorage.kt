/*
 * Implements StorageInterface over a private SharedPreferences file with no encryption, storing
 * each value under its own key with its native type. The numeric and Boolean getters fall back to
 * parsing a stored string when the entry has another type, so values written as text still read
 * back as numbers or Booleans. Every getter returns null for a missing key rather than a default
 * value.
 */
package com.pelvinex.mobileEnablement.displayCard.storage

import android.content.Context
import android.content.SharedPreferences

import com.pelvinex.mobileFoundation.storage.StorageInterface

class PlainStorage(context: Context, name: String) : StorageInterface {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun put(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    override fun put(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    override fun put(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    override fun put(key: String, value: Float) {
        preferences.edit().putFloat(key, value).apply()
    }

    override fun put(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    override fun put(key: String, values: Set<String>) {
        preferences.edit().putStringSet(key, values).apply()
    }

    override fun clear() {
        preferences.edit().clear().apply()
    }

    override fun getAll(): Map<String, *> = preferences.all

    override fun getAllKeys(): Set<String> = preferences.all.keys

    override fun getBoolean(key: String): Boolean? {
        // If the key holds a String, getBoolean throws ClassCastException and the catch parses the
        // text instead: "true" in any letter case gives true, and any other text gives false.
        try {
            if (preferences.contains(key)) {
                return preferences.getBoolean(key, false)
            } else {
                return null
            }
        } catch (cast: ClassCastException) {
            return getString(key)?.toBoolean()
        }
    }

    override fun getFloat(key: String): Float? {
        try {
            if (preferences.contains(key)) {
                // The 0f default is not reached here, because contains is checked first.
                return preferences.getFloat(key, 0f)
            } else {
                return null
            }
        } catch (cast: ClassCastException) {
            // e.g. a stored "2.5" gives 2.5f, and text that is not a number gives null; an entry
            // of another non-String type makes getString throw as well, and that exception leaves
            // this method.
            return getString(key)?.toFloatOrNull()
        }
    }

    override fun getInt(key: String): Int? {
        try {
            if (preferences.contains(key)) {
                return preferences.getInt(key, 0)
            } else {
                return null
            }
        } catch (cast: ClassCastException) {
            // e.g. a stored "42" gives 42, while "4.2" or "x" gives null.
            return getString(key)?.toIntOrNull()
        }
    }

    override fun getLong(key: String): Long? {
        try {
            if (preferences.contains(key))
                return preferences.getLong(key, 0)
            else
                return null
        } catch (cast: ClassCastException) {
            // Text such as "9000000000" parses to a Long here, while the same text would give null
            // from getInt.
            return getString(key)?.toLongOrNull()
        }
    }

    override fun getString(key: String): String? {
        if (preferences.contains(key)) {
            // Reading an entry stored as another type throws ClassCastException, which the number
            // and Boolean getters rely on to reach their fallback.
            return preferences.getString(key, "")
        } else {
            return null
        }
    }

    override fun getStringSet(key: String): Set<String>? {
        if (preferences.contains(key)) {
            // Returns the set that SharedPreferences holds; the Android documentation says callers
            // must not modify it.
            return preferences.getStringSet(key, mutableSetOf())
        } else {
            return null
        }
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
