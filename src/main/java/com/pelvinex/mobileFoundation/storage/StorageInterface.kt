package com.pelvinex.mobileFoundation.storage

import android.content.Context
import com.pelvinex.mobileEnablement.displayCard.storage.PlainStorage

/**
 * A key/value store of the SDK; an absent key reads as null.
 */
interface StorageInterface {
    fun put(key: String, value: Int)
    fun put(key: String, value: Boolean)
    fun put(key: String, value: Long)
    fun put(key: String, value: Float)
    fun put(key: String, value: String)
    fun put(key: String, values: Set<String>)
    fun clear()
    fun getAll(): Map<String, *>
    fun getAllKeys(): Set<String>
    fun getBoolean(key: String): Boolean?
    fun getFloat(key: String): Float?
    fun getInt(key: String): Int?
    fun getLong(key: String): Long?
    fun getString(key: String): String?
    fun getStringSet(key: String): Set<String>?
    fun remove(key: String)
}

/**
 * Encrypts and decrypts the keys and values of an EncryptedStorage.
 */
interface EncryptionAdapter {
    fun encrypt(value: String): String
    fun decrypt(value: String): String
}

object StorageProvider {
    /** The app's private preferences of that name, unencrypted. */
    fun getNonSecureStorage(context: Context, name: String): StorageInterface = PlainStorage(context, name)
}
