/*
 * Holds an environment, an app id and an optional extra map, with value equality and a text form
 * whose labels are rebuilt on each call. toString calls decodeString three times, each filling a
 * one-slot array with a label that is interned and joined with the field values. decodeString gets
 * a length and a start index from reflectively loaded helpers cached in
 * ReflectionCache.methodCache, then builds each character as the previous one plus a shifted,
 * masked table value read backwards from byteData or shortData. buildInitString supplies the
 * helper method names from initBytes, which the companion's init block sets first.
 */
package com.pelvinex.mobileEnablement.module.inAppCore

import android.graphics.Color
import android.media.AudioTrack
import android.os.Process
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.pelvinex.mobileEnablement.displayCard.decode.DecodeState
import com.pelvinex.mobileEnablement.displayCard.loader.ReflectionCache

import java.lang.reflect.Method
import kotlin.math.sign

data class InAppConfig(
    val environment: String,
    val appId: String,
    val otherInfo: Map<String, Any>? = null
) {

    override fun toString(): String {
        val beforeEnvironmentOut = arrayOfNulls<Any>(1)
        decodeString(
            -92 - (ViewConfiguration.getMinimumFlingVelocity() shr 16),
            (Process.myTid() shr 22).toShort(),
            -1275602793 - TextUtils.indexOf("", "", 0, 0),
            (-1 - TextUtils.lastIndexOf("", '0', 0)).toByte(),
            1945611427 - (ViewConfiguration.getMaximumFlingVelocity() shr 16),
            beforeEnvironmentOut
        )
        // decodeString always writes out[0] when it returns, so this cast fails only if it throws;
        // intern returns the pooled instance.
        val beforeEnvironment = (beforeEnvironmentOut[0] as String).intern()
        // Only the sign of maxVolume matters here: a positive volume gives a mask byte of 1 - 1 =
        // 0, zero gives -1.
        val maxVolume = AudioTrack.getMaxVolume()
        val beforeAppIdOut = arrayOfNulls<Any>(1)
        decodeString(
            -92 - Gravity.getAbsoluteGravity(0, 0),
            View.resolveSize(0, 0).toShort(),
            (ViewConfiguration.getMinimumFlingVelocity() shr 16) - 1275602769,
            ((if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) - 1).toByte(),
            TextUtils.getTrimmedLength("") + 1945611398,
            beforeAppIdOut
        )
        val beforeAppId = (beforeAppIdOut[0] as String).intern()
        // Zero quarter-seconds converts to 0.0 degrees, whose sign 0 leaves the seed at
        // 1945611398.
        val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
        val beforeOtherInfoOut = arrayOfNulls<Any>(1)
        decodeString(
            -92 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
            KeyEvent.keyCodeFromString("").toShort(),
            -1275602761 - Color.argb(0, 0, 0, 0),
            Color.argb(0, 0, 0, 0).toByte(),
            (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 1945611398,
            beforeOtherInfoOut
        )
        val beforeOtherInfo = (beforeOtherInfoOut[0] as String).intern()
        // Concatenation renders a null otherInfo as the text null; the closing parenthesis is
        // added here, not decoded.
        return beforeEnvironment +
                environment +
                beforeAppId +
                appId +
                beforeOtherInfo + otherInfo + ")"
    }

    /**
     * Mixes the fields with multiplier 31 in declaration order; a null otherInfo adds 0, matching
     * equals, where two null maps are equal.
     */
    override fun hashCode(): Int {
        return (environment.hashCode() * 31 + appId.hashCode()) * 31 + (otherInfo?.hashCode() ?: 0)
    }

    override fun equals(other: Any?) = if (this === other) {
        true
    } else {
        other is InAppConfig && environment == other.environment && appId == other.appId && otherInfo == other.otherInfo
    }

    companion object {
        /**
         * Read by buildInitString only when a name needs more than one byte; initStatics sets it
         * to an empty array.
         */
        var initBytes: kotlin.ByteArray? = null
        /**
         * Character table read only when byteData is null; each entry is XORed with XOR_MASK and
         * truncated to a Short.
         */
        private var shortData: kotlin.ShortArray? = null
        var initValue: Int = 0
        private var byteData: kotlin.ByteArray? = null
        /**
         * lengthKey, offsetKey and seedKey go to the helpers with the seeds; lengthKey and
         * offsetKey are also XORed with the mask's low 32 bits and added into the length and
         * start-index sums.
         */
        private var lengthKey: Int = -1298840665
        private var offsetKey: Int = -23239531
        private var seedKey: Int = 1050480730
        /**
         * The unsigned literal becomes a signed Long; each toInt or toByte after an XOR keeps only
         * its low 32 or 8 bits.
         */
        private val XOR_MASK: Long = 0xb0ad3b55b29543fcuL.toLong()

        /**
         * Runs after the field initializers above when InAppConfig is first loaded, so
         * decodeString finds initBytes and byteData already set.
         */
        init {
            initStatics()
            byteData = ByteArray(0)
        }

        // Builds a reflective method name from initBytes and stores it in out[0].
        private fun buildInitString(lengthSeed: Int, indexSeed: Short, valueSeed: Int, out: Array<Any?>) {
            var value = 68 - valueSeed
            // Every caller here passes lengthSeed 0, giving length 1; a positive lengthSeed makes
            // it negative and ByteArray throws NegativeArraySizeException.
            val length = 1 - lengthSeed * 2
            val source = initBytes
            var index = 3 - indexSeed * 3
            val result = ByteArray(length)
            var count = 0
            if (source == null) {
                value = -index + value
            }
            while (true) {
                index++
                val next = count + 1
                result[count] = value.toByte()
                // With length 1 this returns after the first byte, before source is indexed, so an
                // empty initBytes suffices.
                if (next == length) {
                    out[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                // Each further byte is value minus the next source byte, read from index 4 - 3 *
                // indexSeed onwards.
                val step = source!![index]
                count = next
                value = -step + value
            }
        }

        // Rebuilds an encoded string through reflectively loaded helpers and stores it in out[0].
        private fun decodeString(lengthSeed: Int, shift: Short, offsetSeed: Int, mask: Byte, seed: Int, out: Array<Any?>) {
            // state carries index, current, previous and count from the third helper into the loop
            // below.
            val state = DecodeState()
            val builder = StringBuilder()
            // The helper takes (lengthSeed, lengthKey) and returns an int; -1 switches to the
            // table path.
            var length: Int = try {
                val args = arrayOf<Any?>(lengthSeed, lengthKey)
                val cache = ReflectionCache.methodCache
                // Methods are cached under fixed int keys, so the class load and name build run
                // once per key; the index lookup below reuses this key.
                var method = cache[-436525179]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 548,
                        TextUtils.indexOf("", "", 0, 0).toChar(),
                        ExpandableListView.getPackedPositionChild(0L) + 55
                    ) as Class<*>
                    val nameOut = arrayOfNulls<Any>(1)
                    buildInitString(0, 0, 0, nameOut)
                    method = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                    cache[-436525179] = method
                }
                (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
                // Reflection wraps the helper's exception, so its cause is rethrown instead.
                throw e.cause ?: e
            }
            val fromTable = length == -1
            if (fromTable) {
                val source = byteData
                var bytes: ByteArray? = source
                if (source != null) {
                    val decoded = ByteArray(source.size)
                    // Each byteData entry passes through a one-argument helper; a non-null result
                    // array selects the byte branch below.
                    for (position in source.indices) {
                        decoded[position] = try {
                            val args = arrayOf<Any?>(source[position].toInt())
                            val cache = ReflectionCache.methodCache
                            var method = cache[-447902096]
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    (Process.myPid() shr 22) + 1594,
                                    (7038 - TextUtils.indexOf("", '0')).toChar(),
                                    ExpandableListView.getPackedPositionChild(0L) + 48
                                ) as Class<*>
                                val nameOut = arrayOfNulls<Any>(1)
                                buildInitString(0, 0, 3, nameOut)
                                method = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                                cache[-447902096] = method
                            }
                            (method as Method).invoke(null, *args) as Byte
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                    bytes = decoded
                }
                if (bytes != null) {
                    // The start index comes from the same (int, int) helper, given offsetSeed and
                    // offsetKey.
                    val index: Int = try {
                        val args = arrayOf<Any?>(offsetSeed, offsetKey)
                        val cache = ReflectionCache.methodCache
                        var method = cache[-436525179]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                548 - Color.alpha(0),
                                (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                                55 - Process.getElapsedCpuTime().sign
                            ) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            buildInitString(0, 0, 0, nameOut)
                            method = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            cache[-436525179] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The table byte XORed with the mask plus the decoded lengthKey is truncated
                    // to a byte, so length falls in -128..127.
                    length = ((byteData!![index].toLong() xor XOR_MASK).toInt().toByte() +
                            (lengthKey.toLong() xor XOR_MASK).toInt()).toByte().toInt()
                } else {
                    // Without byteData the same sum reads shortData at offsetSeed plus the decoded
                    // offsetKey, truncated to a Short.
                    length = ((shortData!![offsetSeed + (offsetKey.toLong() xor XOR_MASK).toInt()].toLong() xor XOR_MASK).toInt().toShort() +
                            (lengthKey.toLong() xor XOR_MASK).toInt()).toShort().toInt()
                }
            }
            // A length of 0 or below appends nothing.
            if (length > 0) {
                // Reads walk backwards over length - 1 entries: for offsetSeed 10, length 3 and
                // decoded offsetKey k they start at 11 + k, plus 1 on the table path.
                state.index = offsetSeed + length - 2 + (offsetKey.toLong() xor XOR_MASK).toInt() + (if (fromTable) 1 else 0)
                // The result is cast to StringBuilder and state.current appended, so this helper
                // must return a StringBuilder and leave the first character in state.current.
                val appended: Any? = try {
                    val args = arrayOf<Any?>(state, seed, seedKey, builder)
                    val cache = ReflectionCache.methodCache
                    var method = cache[-1999458868]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            2110 - TextUtils.indexOf("", '0'),
                            (Process.myTid() shr 22).toChar(),
                            (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 47
                        ) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        buildInitString(0, 0, 2, nameOut)
                        method = owner.getMethod(
                            nameOut[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            Any::class.java
                        )
                        cache[-1999458868] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                (appended as StringBuilder).append(state.current)
                state.previous = state.current
                val source = byteData
                var bytes: ByteArray? = source
                if (source != null) {
                    val decoded = ByteArray(source.size)
                    for (position in source.indices) {
                        decoded[position] = (source[position].toLong() xor XOR_MASK).toInt().toByte()
                    }
                    bytes = decoded
                }
                // A non-null byteData selects byte reads; otherwise shortData is read.
                val useBytes = bytes != null
                state.count = 1
                // Each further character adds a delta to the previous code: previous 'a' (97),
                // shifted value 5 and mask 0 give 102; mask -1 gives 5 xor -1 = -6, so 91.
                while (state.count < length) {
                    if (useBytes) {
                        val value = (byteData!![state.index--].toLong() xor XOR_MASK).toInt().toByte()
                        state.current = (state.previous.code + ((value + shift).toByte().toInt() xor mask.toInt())).toChar()
                    } else {
                        val value = (shortData!![state.index--].toLong() xor XOR_MASK).toInt().toShort()
                        state.current = (state.previous.code + ((value + shift).toShort().toInt() xor mask.toInt())).toChar()
                    }
                    builder.append(state.current)
                    state.previous = state.current
                    state.count = state.count + 1
                }
            }
            // Any return without an exception leaves the decoded text in out[0].
            out[0] = builder.toString()
        }

        /**
         * Called only from the init block; an empty initBytes keeps buildInitString off its
         * null-source branch.
         */
        private fun initStatics() {
            initBytes = ByteArray(0)
            initValue = 206
        }
    }
}
