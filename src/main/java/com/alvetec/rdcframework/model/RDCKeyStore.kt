/*
 * Keeps app settings encrypted in the private shared preferences file RDCSettings. On construction
 * it loads or creates an RSA key pair in the Android Keystore. It then reads an AES-256 key that
 * is stored in the same preferences file, wrapped with that pair's public key, and unwraps it with
 * the private key. If no key is stored or unwrapping fails, it generates, wraps and stores a new
 * one. putSetting and getSetting then encrypt and decrypt each value with that AES key in CBC
 * mode, under a fresh random IV. Construction, encrypt and decrypt all lock on the class object,
 * so they never overlap, even across different instances.
 */
package com.alvetec.rdcframework.model

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Calendar
import java.util.GregorianCalendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class RDCKeyStore constructor(context: Context) {
    /**
     * AES key set by ensureWrappedKey; it stays null if setup failed, and then encrypt and decrypt
     * return null.
     */
    private var secretKey: SecretKey? = null
    /**
     * RSA pair from the Android Keystore; unwrapKey returns null while it is null, and wrapKey's
     * keyPair!! throws.
     */
    private var keyPair: KeyPair? = null

    init {
        try {
            synchronized(RDCKeyStore::class.java) {
                // create the keystore instance
                val keyStore = KeyStore.getInstance(AndroidKeyStore)
                // The Android Keystore is opened by loading with null, since it has no file or
                // password to read.
                keyStore.load(null)

                // if we don't already have the keypair, generate it
                if (!keyStore.containsAlias(RDC_SECURITY_KEYPAIR)) {
                    generateKeyPair(context)
                }

                // retrieve the keypair from the keystore
                val entry = keyStore.getEntry(RDC_SECURITY_KEYPAIR, null)
                // The cast expects the alias to hold a private key entry; if generation failed the
                // entry is null, the cast throws, and the outer catch absorbs it.
                val keyEntry = entry as KeyStore.PrivateKeyEntry
                // keyPair must be assigned before ensureWrappedKey runs, because unwrapKey and
                // wrapKey both read it.
                keyPair = KeyPair(keyEntry.certificate.publicKey, keyEntry.privateKey)

                // make sure we have a wrapped AES key for encrypting/decrypting the settings
                ensureWrappedKey(context)
            }
        } catch (e: Exception) {
            // Any failure, including the RuntimeException from ensureWrappedKey, is only logged,
            // so the object is still created, possibly with no AES key.
            Log.e("RDCFramework", "RDCKeyStore constructor exception")
            e.printStackTrace()
        }
    }

    /**
     * Reverses encrypt: the text before the delimiter is the Base64 IV and the text after is the
     * Base64 ciphertext. Returns null on null input, a missing key, or any failure such as a wrong
     * part count, bad Base64 or bad padding.
     */
    private fun decrypt(ciphertext: String?): String? {
        synchronized(RDCKeyStore::class.java) {
            if (null == secretKey || null == ciphertext) {
                return null
            }

            try {
                // split the ciphertext into the initialization vector and the encrypted data
                val parts = ciphertext.split("]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Base64 output never contains ']', so a value from encrypt splits into exactly
                // two parts; "x]" leaves one part once trailing empties are dropped and is
                // rejected.
                require(parts.size == 2) { "Invalid encrypted text format" }
                val iv = Base64.decode(parts[0], SAFE_FLAGS)
                val encrypted = Base64.decode(parts[1], SAFE_FLAGS)

                // configure the cipher for AES/CBC/PKCS5 mode
                val cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING)
                val ivParameterSpec = IvParameterSpec(iv)
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)

                // decrypt
                val decryptedBytes = cipher.doFinal(encrypted)

                // convert the decrypted bytes to a String
                return String(decryptedBytes)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Output is Base64(IV), then ']', then Base64(ciphertext). With AES's 16-byte block the IV
     * takes 24 Base64 characters; "abc" pads to 16 bytes, also 24 characters, so the result is 49
     * characters long.
     */
    private fun encrypt(plaintext: String?): String? {
        synchronized(RDCKeyStore::class.java) {
            if (null == secretKey || null == plaintext) {
                return null
            }

            try {
                // configure the cipher for AES/CBC/PKCS5 mode
                val cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING)
                // A new IV on each call makes the same value encrypt to different text each time;
                // decrypt reads the IV back from the stored string.
                val iv = generateIv(cipher.blockSize)
                val ivParameterSpec = IvParameterSpec(iv)
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec)

                // encrypt the UTF8-encoded bytes
                val encrypted = cipher.doFinal(plaintext.toByteArray())

                // return the IV and the encrypted data in a Base64-encoded String
                return String.format("%s%s%s", Base64.encodeToString(iv, SAFE_FLAGS), TOKEN_DELIMITER, Base64.encodeToString(encrypted, SAFE_FLAGS))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    // generate a randomized initialization vector for encryption
    private fun generateIv(length: Int): ByteArray {
        val random = SecureRandom()
        val iv = ByteArray(length)
        random.nextBytes(iv)
        return iv
    }

    /**
     * Creates an RSA pair inside the Android Keystore under the key pair alias, for encrypt and
     * decrypt with PKCS#1 padding, matching the RSA/ECB/PKCS1Padding cipher used for wrapping.
     * Failures are only printed, which leaves the alias absent.
     */
    private fun generateKeyPair(context: Context) {
        Log.d("RDCFramework", "RDCKeyStore; generate keypair")
        val start = GregorianCalendar()
        val end = GregorianCalendar()
        end.add(Calendar.YEAR, 100)

        try {
            // configure the keypair for encrypting/decrypting
            val kpg = KeyPairGenerator.getInstance("RSA", AndroidKeyStore)
            val spec = KeyGenParameterSpec.Builder(RDC_SECURITY_KEYPAIR, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build()
            kpg.initialize(spec)
            kpg.generateKeyPair()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.d("RDCFramework", "RDCKeyStore; keypair generated")
    }

    /**
     * If a stored wrapped key unwraps, it is used. Otherwise a new 256-bit key is made, wrapped
     * with the public key and saved over the old entry, so values encrypted under an earlier key
     * no longer decrypt. Any exception is rethrown as RuntimeException.
     */
    private fun ensureWrappedKey(context: Context) {
        try {
            val cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING)
            val sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            val wrappedKeyString = sharedPrefs.getString(RDC_SECURITY_ALIAS, null)

            // unwrap the AES key
            wrappedKeyString?.let {
                val wrappedKeyBytes = Base64.decode(it, SAFE_FLAGS)
                secretKey = unwrapKey(cipher, wrappedKeyBytes)
            }

            // if we don't have an AES key, generate one and wrap it
            if (null == secretKey) {
                // generate a new AES256 key
                val keyGen = KeyGenerator.getInstance(AES)
                keyGen.init(AES256_SIZE)
                secretKey = keyGen.generateKey()

                // wrap the key with the keypair
                val wrappedKeyBytes = wrapKey(cipher)

                // save the wrapped key
                val editor = sharedPrefs.edit()
                editor.putString(RDC_SECURITY_ALIAS, Base64.encodeToString(wrappedKeyBytes, SAFE_FLAGS))
                // apply writes in the background, but secretKey is already set in memory, so this
                // instance can use it at once.
                editor.apply()

                Log.d("RDCFramework", "RDCKeyStore; encryption key generation complete")
            }
        } catch (r: Exception) {
            throw RuntimeException(r)
        }
    }

    /**
     * Returns null when keyPair is null or unwrapping fails; ensureWrappedKey treats that the same
     * as having no stored key.
     */
    private fun unwrapKey(cipher: Cipher, wrappedKeyBytes: ByteArray): SecretKey? {
        try {
            keyPair?.run {
                // initialize the cipher to unwrap the key using the private key
                cipher.init(Cipher.UNWRAP_MODE, this.private)

                // unwrap the AES key
                return cipher.unwrap(wrappedKeyBytes, AES, Cipher.SECRET_KEY) as SecretKey
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * If keyPair is null, keyPair!! throws; the exception is caught here and null is returned.
     */
    private fun wrapKey(cipher: Cipher): ByteArray? {
        try {
            // initialize the cipher to wrap the key using the public key
            cipher.init(Cipher.WRAP_MODE, keyPair!!.public)

            // wrap the AES key
            return cipher.wrap(secretKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Reads through the DepositModel app context rather than the constructor's context, and
     * context!! throws if it is null. Returns null for a missing key or for a value that does not
     * decrypt.
     */
    fun getSetting(key: String): String? {
        val context = DepositModel.getInstance().getAppContext()
        val sharedPrefs = context!!.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        return decrypt(sharedPrefs.getString(key, null))
    }

    /**
     * Settings share the file with the wrapped AES key, so a key equal to RDC_SECURITY_ALIAS would
     * overwrite it.
     */
    fun putSetting(key: String, value: String) {
        val context = DepositModel.getInstance().getAppContext()
        val sharedPrefs = context!!.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        editor.putString(key, encrypt(value))
        editor.apply()
    }

    companion object {
        private const val AndroidKeyStore = "AndroidKeyStore"
        private const val RDC_SECURITY_KEYPAIR = "com.alvetec.deposit.security.keyPair"
        private const val RDC_SECURITY_ALIAS = "settings.security.wrappedKey"
        private const val SHARED_PREFS_NAME = "RDCSettings"
        private const val AES = "AES"
        private const val AES256_SIZE = 256
        private const val AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding"
        private const val RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding"
        /**
         * Has to be a character outside the Base64 alphabet so that decrypt can split on it.
         */
        private const val TOKEN_DELIMITER = "]"
        /**
         * NO_WRAP keeps each encoded value on a single line, with no newlines inside stored
         * strings.
         */
        private const val SAFE_FLAGS = Base64.NO_WRAP
    }
}
