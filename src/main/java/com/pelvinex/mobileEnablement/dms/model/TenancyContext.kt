/*
 * Holds a tenancy's product code, client id and app id as a Gson-serialisable data class whose
 * toString joins those values with text segments built at runtime. The segments and the default
 * product code come from decodeString, which shifts each input char, runs it through a static
 * method found by reflection and cached in ReflectionCache, then optionally rotates and reverses
 * the array. The names of the reflected methods come from decodeBytes, which walks the companion's
 * encodedData. The companion's init sets encodedData and xorKey before any of its functions run,
 * so every decode sees them already set.
 */
package com.pelvinex.mobileEnablement.dms.model

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.google.gson.annotations.SerializedName
import com.pelvinex.mobileEnablement.displayCard.cipher.CharCipherState
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import java.lang.reflect.Method

/**
 * Tenancy information: product code, client id and app id.
 */
data class TenancyContext(
    @SerializedName("product_code")
    val productCode: String = defaultProductCode(),

    @SerializedName("client_id")
    val clientId: String? = null,

    @SerializedName("app_id")
    val appId: String? = null
) {
    /**
     * Kotlin string concatenation renders a null clientId or appId as the text "null" rather than
     * failing.
     */
    override fun toString(): String {
        // intern() returns the pooled instance, so each call yields the same String object for
        // equal content.
        val head = decodeString(
            TextUtils.getOffsetBefore("", 0) + 276,
            (ViewConfiguration.getPressedStateDuration() shr 16) + 27,
            "",
            10 - TextUtils.getOffsetBefore("", 0),
            true
        ).intern()
        val afterProductCode = decodeString(
            262 - Color.alpha(0),
            11 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
            "",
            11 - (ViewConfiguration.getMinimumFlingVelocity() shr 16),
            false
        ).intern()
        val afterClientId = decodeString(
            254 - View.MeasureSpec.getSize(0),
            (ViewConfiguration.getEdgeSlop() shr 16) + 8,
            "",
            7 - MotionEvent.axisFromString(""),
            false
        ).intern()
        return head + productCode + afterProductCode + clientId + afterClientId + appId
    }

    companion object {
        /**
         * Called from the productCode default, so building a TenancyContext without that argument
         * triggers companion initialisation first.
         */
        private fun defaultProductCode(): String {
            return decodeString(
                (ViewConfiguration.getTapTimeout() shr 16) + 253,
                TextUtils.indexOf("", "", 0) + 3,
                "",
                View.MeasureSpec.getSize(0) + 3,
                true
            ).intern()
        }

        private var encodedData: ByteArray? = null
        /**
         * Passed as the second argument to the reflected per-char transform; assigned only in
         * init.
         */
        private var xorKey: Int

        private fun initEncodedData() {
            val data0 = byteArrayOf() // Empty byte array
            encodedData = data0
        }

        init {
            initEncodedData()
            xorKey = -1325317289
        }

        /**
         * Decodes [length] chars of [encoded]: each char is shifted by [offset] and passed through
         * a char transform looked up by reflection, then the result is rotated left by [rotation]
         * and, if [reverse] is set, reversed.
         */
        private fun decodeString(offset: Int, length: Int, encoded: String?, rotation: Int, reverse: Boolean): String {
            // A null encoded string leaves source null; it is only dereferenced inside the loop.
            val source = encoded?.toCharArray()
            // One state object carries the loop index, current char and rotation, and is handed to
            // the reflected step method.
            val state = CharCipherState()
            var decrypted = CharArray(length)
            state.index = 0
            // state.index changes only through the reflected call below, so the loop ends only
            // when that call advances it.
            while (state.index < length) {
                val index = state.index
                state.currentChar = source!![index]
                val shifted = (offset + state.currentChar.code).toChar()
                decrypted[index] = shifted
                val transformed = try {
                    // The cache is keyed by a fixed number, so class resolution and getMethod run
                    // only on the first decode; later decodes reuse the stored Method.
                    var method = ReflectionCache.cache[938603976]
                    if (method == null) {
                        val owner = ReflectionCache.resolveClass(
                            1125 - View.resolveSize(0, 0),
                            Color.alpha(0).toChar(),
                            ImageFormat.getBitsPerPixel(0) + 48
                        ) as Class<*>
                        method = owner.getMethod(
                            decodeBytes(0, 0, 1),
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        ReflectionCache.cache[938603976] = method
                    }
                    (method as Method).invoke(null, shifted.code, xorKey) as Char
                } catch (e: Throwable) {
                    // Method.invoke wraps thrown exceptions in InvocationTargetException;
                    // rethrowing the cause surfaces the reflected method's own exception.
                    throw e.cause ?: e
                }
                // Overwrites the shifted char stored above, so only the transformed value survives
                // in the output.
                decrypted[index] = transformed
                // Moves state to the next char
                try {
                    // Shares key 1646242369 with the reverse loop, so whichever loop runs first
                    // fills the entry for both.
                    var method = ReflectionCache.cache[1646242369]
                    if (method == null) {
                        val complexValue = TypedValue.complexToFloat(0)
                        val owner = ReflectionCache.resolveClass(
                            (android.os.Process.myPid() shr 22) + 742,
                            (if (complexValue > 0.0f) 1 else if (complexValue == 0.0f) 0 else -1).toChar(),
                            53 - TextUtils.indexOf("", '0')
                        ) as Class<*>
                        method = owner.getMethod(decodeBytes(0, 0, 0), Any::class.java, Any::class.java)
                        ReflectionCache.cache[1646242369] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Rotates left by rotation. For example, with length 5 and rotation 2, "abcde" is
            // copied to tmp, "ab" lands at positions 3–4 and "cde" at 0–2, giving "cdeab".
            if (rotation > 0) {
                state.rotation = rotation
                val tmp = CharArray(length)
                System.arraycopy(decrypted, 0, tmp, 0, length)
                System.arraycopy(tmp, 0, decrypted, length - state.rotation, state.rotation)
                System.arraycopy(tmp, state.rotation, decrypted, 0, length - state.rotation)
            }
            // Reversal runs after rotation, so "cdeab" from the example above becomes "baedc".
            if (reverse) {
                val tmp = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    val index = state.index
                    tmp[index] = decrypted[length - index - 1]
                    // Moves state to the next char
                    try {
                        var method = ReflectionCache.cache[1646242369]
                        if (method == null) {
                            val threadTime = SystemClock.currentThreadTimeMillis()
                            val owner = ReflectionCache.resolveClass(
                                TextUtils.getOffsetBefore("", 0) + 742,
                                ((if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) - 1).toChar(),
                                Color.green(0) + 54
                            ) as Class<*>
                            method = owner.getMethod(decodeBytes(0, 0, 0), Any::class.java, Any::class.java)
                            ReflectionCache.cache[1646242369] = method
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                // The reversed copy replaces the array rather than being written back in place.
                decrypted = tmp
            }
            return String(decrypted)
        }

        /**
         * Builds a string of `count * 3 + 1` bytes from [encodedData], starting at a position
         * derived from [start] and a first value derived from [seed].
         */
        private fun decodeBytes(start: Short, count: Byte, seed: Short): String {
            // The output holds last + 1 bytes: one initial value plus one for each step consumed.
            val last = count * 3
            val data = encodedData
            // For example, start 1 gives position 2 and seed 2 gives value 64; the first step is
            // read from data[2] and later steps from data[3] onward.
            var position = 4 - start * 2
            var value = 70 - seed * 3
            val decryptedBytes = ByteArray(last + 1)
            var step: Int
            var written: Int
            var done = false
            // With no data, the first loop pass writes index 0 using position itself as the step.
            if (data == null) {
                step = position
                written = 0
            } else {
                decryptedBytes[0] = value.toByte()
                written = 1
                // When count is 0, only the seed-derived byte is written and data is never
                // indexed.
                done = last == 0
                step = if (done) 0 else data[position].toInt()
            }
            while (!done) {
                // The position moves before the next step is read, so each byte after the first
                // uses the next entry of data.
                position++
                value -= step
                // Each byte is the previous value minus the current step, truncated to 8 bits by
                // toByte().
                decryptedBytes[written] = value.toByte()
                // Checked before written is incremented, so the loop stops right after filling
                // index last.
                done = written == last
                written++
                if (!done) {
                    step = data!![position].toInt()
                }
            }
            // Each byte becomes the char with the same low 8 bits and a zero high byte
            return String(CharArray(decryptedBytes.size) { (decryptedBytes[it].toInt() and 0xff).toChar() })
        }
    }
}
