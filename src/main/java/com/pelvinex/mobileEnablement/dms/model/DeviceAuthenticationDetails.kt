/*
 * Holds a device's token response as a serializable data class, with Gson field names set by
 * SerializedName annotations, and finds one subject's id in its subjects array. The companion's
 * decodeString builds each string getAppInstanceId and toString need. It passes every char, with
 * one shared CallState, to methods found by reflection and cached in ReflectionCache, then XORs
 * each long result with a constant mask. decodeMethodName supplies the name used for the first of
 * those reflected lookups.
 */
package com.pelvinex.mobileEnablement.dms.model

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Process
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.cipher.CallState
import java.io.Serializable
import java.lang.reflect.Method
import java.util.Arrays

/**
 * expiresIn is the only var, and it and subjects are the only fields with Kotlin defaults.
 */
data class DeviceAuthenticationDetails(

    @SerializedName("access_token")
    val accessToken: String,

    @SerializedName("token_type")
    val tokenType: String,

    @SerializedName("expires_in")
    var expiresIn: Long = 0,

    val subjects: Array<DeviceSubject>? = null,

    @SerializedName("subject_auth_status")
    val subjectAuthStatus: Array<String>,

    @SerializedName("subject_id")
    val subjectId: String,

    @SerializedName("auth_data")
    val authData: DmsAuthData
) : Serializable {
    /**
     * Walks subjects in order and returns the subjectId of the first subject whose subjectEntity
     * equals the decoded string. It returns an empty string when subjects is null, when nothing
     * matches, or when the matching subject has a null id.
     */
    fun getAppInstanceId(): String {
        subjects?.forEach { subject ->
            when (subject.subjectEntity) {
                // The key is 12486 plus the result of comparing scroll friction with zero, so it
                // is 12485, 12486 or 12487.
                decodeString("", ViewConfiguration.getScrollFriction().compareTo(0.0f) + 12486).intern() -> {
                    return subject.subjectId ?: ""
                }
            }
        }
        return ""
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceAuthenticationDetails) return false

        // Fields are checked in declaration order, and the first difference returns false.
        if (accessToken != other.accessToken) return false
        if (tokenType != other.tokenType) return false
        if (expiresIn != other.expiresIn) return false
        // Arrays are compared by reference here
        if (subjects != other.subjects) return false
        if (subjectAuthStatus != other.subjectAuthStatus) return false
        if (subjectId != other.subjectId) return false
        if (authData != other.authData) return false

        return true
    }

    override fun hashCode(): Int {
        // Fields are folded with the multiply-by-31 scheme in the same order as equals; a null
        // subjects adds 0.
        var result = accessToken.hashCode()
        result = 31 * result + tokenType.hashCode()
        result = 31 * result + expiresIn.hashCode()
        result = 31 * result + (subjects?.contentHashCode() ?: 0)
        result = 31 * result + subjectAuthStatus.contentHashCode()
        result = 31 * result + subjectId.hashCode()
        result = 31 * result + authData.hashCode()
        return result
    }

    override fun toString(): String {
        // Each decoded label is followed by its field, and the arrays are rendered with
        // Arrays.toString so their elements appear. Each key is a base number moved by a
        // comparison sign or by a platform value shifted right by 16.
        return decodeString("", ExpandableListView.getPackedPositionForGroup(0).compareTo(0L) + 52177).intern() + accessToken +
                decodeString("", CdmaCellLocation.convertQuartSecToDecDegrees(0).compareTo(0.0) + 2111).intern() + tokenType +
                decodeString("", 17597 - TypedValue.complexToFloat(0).compareTo(0.0f)).intern() + expiresIn +
                decodeString("", 46301 - (ViewConfiguration.getPressedStateDuration() shr 16)).intern() + Arrays.toString(subjects) +
                decodeString("", TextUtils.getOffsetAfter("", 0) + 28979).intern() + Arrays.toString(subjectAuthStatus) +
                decodeString("", 10331 - Drawable.resolveOpacity(0, 0)).intern() + subjectId +
                decodeString("", (ViewConfiguration.getLongPressTimeout() shr 16) + 27409).intern() + authData + ""
    }

    companion object {
        /**
         * XORed with a second constant to form the mask decodeString applies to every reflected
         * result.
         */
        private const val CIPHER_KEY = -2640675745469612514L

        /**
         * decodeMethodName reads this only after its first byte, so with the size of 1 used here
         * it is never indexed.
         */
        private val NAME_BYTES = byteArrayOf()

        // Decodes an obfuscated string, mixing each char through reflectively resolved helpers
        private fun decodeString(encoded: String, key: Int): String {
            val chars = encoded.toCharArray()
            // One CallState carries the key and the index into every reflected call. Neither loop
            // changes state.index itself, so moving to the next char depends on those calls
            // updating it.
            val state = CallState()
            state.key = key
            val length = chars.size
            // One long per input char from the first pass; the second pass narrows each to a char.
            val values = LongArray(length)
            state.index = 0
            while (state.index < chars.size) {
                val index = state.index
                val cache = ReflectionCache.cache
                val mixed = try {
                    // The Method is looked up once and stored in the shared cache under a fixed
                    // key, so later calls skip loadClass and getMethod.
                    var method = cache[1117257377]
                    if (method == null) {
                        val elapsedCpuTime = Process.getElapsedCpuTime()
                        val holder = ReflectionCache.loadClass(
                            797 - elapsedCpuTime.compareTo(0L),
                            (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                            TextUtils.indexOf("", '0') + 48
                        ) as Class<*>
                        method = holder.getMethod(
                            decodeMethodName(0, 0, 0),
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        cache[1117257377] = method
                    }
                    (method as Method).invoke(null, chars[index].code, state, state) as Long
                } catch (e: Throwable) {
                    // Method.invoke wraps the helper's exception in InvocationTargetException, so
                    // its cause is rethrown; a throwable without a cause is rethrown as is.
                    throw e.cause ?: e
                }
                values[index] = mixed xor (CIPHER_KEY xor 0x7e6e585d636d5fdL)
                try {
                    // Called once per char after the mixing step, with the state passed twice.
                    var method = cache[-760800439]
                    if (method == null) {
                        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                        method = (ReflectionCache.loadClass(
                            2485 - zoomControlsTimeout.compareTo(0L),
                            Color.red(0).toChar(),
                            47 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        cache[-760800439] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            val decoded = CharArray(length)
            // Resetting index lets the same state drive the second pass from the first char.
            state.index = 0
            while (state.index < chars.size) {
                val index = state.index
                // toInt then toChar keeps only the low 16 bits of each stored long.
                decoded[index] = values[index].toInt().toChar()
                try {
                    val cache = ReflectionCache.cache
                    // Same cache key as the first loop, so the Method found there is reused.
                    var method = cache[-760800439]
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            Color.blue(0) + 2484,
                            TypedValue.complexToFloat(0).compareTo(0.0f).toChar(),
                            KeyEvent.normalizeMetaState(0) + 47
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        cache[-760800439] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            return String(decoded)
        }

        // Builds the name of the reflectively called helper method
        private fun decodeMethodName(first: Int, second: Int, seed: Byte): String {
            // With seed 0, as called, the first byte is 103.
            var value = seed * 2 + 103
            val source = NAME_BYTES
            // size is 1 minus 3 times second, so second 0 gives one byte; any positive second
            // makes the size negative and ByteArray throws.
            val size = 1 - second * 3
            // With first 0, reading would begin at source index 4.
            var offset = 4 - first * 2
            val bytes = ByteArray(size)
            var position = 0
            while (true) {
                val next = position + 1
                bytes[position] = value.toByte()
                // When size is 1, this returns on the first pass, before source is read.
                if (next == size) {
                    // ISO_8859_1 maps each byte to the char with the same unsigned value.
                    return String(bytes, Charsets.ISO_8859_1)
                }
                // Each later byte is the running sum of the start value and the source bytes,
                // truncated to a byte when stored.
                value += source[offset]
                offset++
                position = next
            }
        }
    }

}
