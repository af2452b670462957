package com.pelvinex.mobileEnablement.displayCard.crypto

import android.content.Context
import android.util.Base64
import com.pelvinex.mobileFoundation.storage.EncryptionAdapter
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM with the nonce taken from an HMAC of the text, so that the same text always encrypts alike (an
 * EncryptedStorage finds its keys again). The key is made once and kept in the app's private preferences.
 */
class DefaultEncryptionAdapter(context: Context, name: String) : EncryptionAdapter {
    private val key: ByteArray = context.getSharedPreferences("$name.key", Context.MODE_PRIVATE).let { preferences ->
        preferences.getString("key", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
                .also { preferences.edit().putString("key", Base64.encodeToString(it, Base64.NO_WRAP)).apply() }
    }

    override fun encrypt(value: String): String {
        val plain = value.toByteArray(Charsets.UTF_8)
        val nonce = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(plain).copyOf(12)
        val sealed = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(plain)
        return Base64.encodeToString(nonce + sealed, Base64.NO_WRAP)
    }

    override fun decrypt(value: String): String {
        val data = Base64.decode(value, Base64.NO_WRAP)
        return String(cipher(Cipher.DECRYPT_MODE, data.copyOf(12)).doFinal(data, 12, data.size - 12), Charsets.UTF_8)
    }

    private fun cipher(mode: Int, nonce: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
}
