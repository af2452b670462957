/*
 * VICError is a data class holding an error type, a correlation id and an optional network error,
 * and its text form joins three pieces of literal text with those fields. The companion's decode
 * turns five integer keys into one string: it gets a length from a static method found by
 * reflection and cached in ReflectionCache, then builds characters by walking byteTable or
 * shortTable backwards, each character offset from the one before. decodeName produces the method
 * names used for those reflective lookups. Every decode call returns its string through a
 * one-element array.
 */
package com.pelvinex.mobileEnablement.inAppCore

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.decoding.DecodeState
import com.pelvinex.mobileFoundation.dataProvider.NetworkError
import java.lang.reflect.Method

data class VICError(val errorType: VICErrorType, val correlationId: String, val networkError: NetworkError?) {
    override fun toString(): String {
        // The literal parts of the text are decoded at runtime
        val prefixOut = arrayOfNulls<Any>(1)
        // Each argument is an expression over platform calls plus a constant; in order they feed
        // decode's lengthKey, shift, startKey, mask and tableKey, and the string lands in
        // prefixOut[0].
        decode(
            TextUtils.lastIndexOf("", '0') - 77,
            (Process.myTid() shr 22).toShort(),
            -415974659 - TextUtils.indexOf("", '0', 0),
            Color.blue(0).toByte(),
            TextUtils.indexOf("", "", 0) + 113012555,
            prefixOut
        )
        // intern returns the pooled instance, so equal decoded texts share one String object.
        val prefix = (prefixOut[0] as String).intern()
        val errorTypeText = errorType.toString()
        val correlationLabelOut = arrayOfNulls<Any>(1)
        decode(
            View.MeasureSpec.makeMeasureSpec(0, 0) - 81,
            TextUtils.getOffsetAfter("", 0).toShort(),
            -415974640 - TextUtils.getCapsMode("", 0, 0),
            (ViewConfiguration.getMaximumFlingVelocity() shr 16).toByte(),
            (ViewConfiguration.getTapTimeout() shr 16) + 113012513,
            correlationLabelOut
        )
        val correlationLabel = (correlationLabelOut[0] as String).intern()
        val networkLabelOut = arrayOfNulls<Any>(1)
        decode(
            -82 - (ViewConfiguration.getScrollBarFadeDuration() shr 16),
            ExpandableListView.getPackedPositionGroup(0L).toShort(),
            -415974625 - (Process.myTid() shr 22),
            View.resolveSizeAndState(0, 0, 0).toByte(),
            TextUtils.lastIndexOf("", '0', 0, 0) + 113012514,
            networkLabelOut
        )
        // String concatenation renders a null networkError as the text null rather than throwing.
        return prefix + errorTypeText + correlationLabel + correlationId + (networkLabelOut[0] as String).intern() + networkError + ")"
    }

    companion object {
        /**
         * Every table read and derived key is XORed with this Long and then narrowed with toInt,
         * and often further to Byte or Short, so only its low bits affect results.
         */
        private const val XOR_KEY = -0x4f52c4aa4d6abc04L
        private const val LENGTH_KEY = -1298840675
        private const val OFFSET_KEY = -1436678402
        private const val STREAM_KEY = 1272369911

        /**
         * JvmField exposes this as a plain static field to Java callers instead of through a
         * getter.
         */
        @JvmField
        val nameTable: ByteArray? = byteArrayOf()

        @JvmField
        val nameSeed: Int = 81

        private var shortTable: ShortArray? = null

        /**
         * When byteTable is non-null, the decode paths read from it; shortTable is consulted only
         * when byteTable is null.
         */
        private var byteTable: ByteArray? = byteArrayOf()

        /**
         * Results are written to out[0] rather than returned, matching the calling pattern in
         * toString. All reflective failures are rethrown, so a bad key surfaces as an exception
         * from toString.
         */
        private fun decode(lengthKey: Int, shift: Short, startKey: Int, mask: Byte, tableKey: Int, out: Array<Any?>) {
            val state = DecodeState()
            val builder = StringBuilder()
            // The length comes from a two-int static method, invoked with a null receiver;
            // lengthKey is combined with LENGTH_KEY inside that call.
            var length: Int = try {
                val cache = ReflectionCache.cache
                // Each reflected Method is looked up once and stored under a fixed integer key;
                // later calls reuse the cached entry.
                var method = cache[-436525179]
                if (method == null) {
                    val classKey = (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 548
                    val threadTime = SystemClock.currentThreadTimeMillis()
                    val loaded = ReflectionCache.loadClass(
                        classKey,
                        ((if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) - 1).toChar(),
                        ImageFormat.getBitsPerPixel(0) + 55
                    ) as Class<*>
                    val nameBase: Byte = 3
                    val nameOffset = (nameBase - 3).toByte()
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeName(nameBase, nameOffset.toShort(), nameOffset.toInt(), nameOut)
                    val name = nameOut[0] as String
                    method = loaded.getMethod(name, Int::class.java, Int::class.java)
                    cache[-436525179] = method
                }
                (method as Method).invoke(null, lengthKey, LENGTH_KEY) as Int
            } catch (e: Throwable) {
                // Method.invoke wraps thrown exceptions in InvocationTargetException, so the cause
                // is rethrown to surface the original error; lookup failures with no cause are
                // rethrown as is.
                throw e.cause ?: e
            }
            // A length of -1 means the real length is stored in a table rather than returned
            // directly.
            val fromTable = length == -1
            if (fromTable) {
                var table = byteTable
                if (table != null) {
                    // Each byte of byteTable is passed through a second reflected single-int
                    // method into a fresh array, leaving byteTable itself unchanged.
                    val decoded = ByteArray(table.size)
                    for (index in table.indices) {
                        val value = table[index]
                        val decodedValue: Byte = try {
                            val cache = ReflectionCache.cache
                            var method = cache[-447902096]
                            if (method == null) {
                                val loaded = ReflectionCache.loadClass(
                                    1593 - ImageFormat.getBitsPerPixel(0),
                                    (Drawable.resolveOpacity(0, 0) + 7039).toChar(),
                                    TextUtils.indexOf("", "", 0, 0) + 47
                                ) as Class<*>
                                val nameBase: Byte = 0
                                val nameOffset: Byte = nameBase
                                val nameOut = arrayOfNulls<Any>(1)
                                decodeName(nameBase, nameOffset.toShort(), nameOffset.toInt(), nameOut)
                                method = loaded.getMethod(nameOut[0] as String, Int::class.java)
                                cache[-447902096] = method
                            }
                            (method as Method).invoke(null, value.toInt()) as Byte
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[index] = decodedValue
                    }
                    table = decoded
                }
                if (table != null) {
                    val sourceTable = byteTable
                    // This reuses the cache slot filled at the first lookup, so whichever path
                    // runs first stores the method for both.
                    val tableIndex: Int = try {
                        val cache = ReflectionCache.cache
                        var method = cache[-436525179]
                        if (method == null) {
                            val loaded = ReflectionCache.loadClass(
                                547 - KeyEvent.getModifierMetaStateMask().toByte(),
                                (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                                Color.rgb(0, 0, 0) + 16777270
                            ) as Class<*>
                            val nameBase: Byte = 3
                            val nameOffset = (nameBase - 3).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(nameBase, nameOffset.toShort(), nameOffset.toInt(), nameOut)
                            val name = nameOut[0] as String
                            method = loaded.getMethod(name, Int::class.java, Int::class.java)
                            cache[-436525179] = method
                        }
                        (method as Method).invoke(null, startKey, OFFSET_KEY) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The sum is narrowed to Byte, so the length here ranges from -128 to 127;
                    // non-positive values are filtered out by the check that follows.
                    length = ((sourceTable!![tableIndex].toLong() xor XOR_KEY).toInt().toByte() +
                            (LENGTH_KEY.toLong() xor XOR_KEY).toInt()).toByte().toInt()
                } else {
                    // The short-table variant narrows to Short, allowing lengths up to 32767.
                    length = ((shortTable!![startKey + (OFFSET_KEY.toLong() xor XOR_KEY).toInt()].toLong() xor XOR_KEY).toInt().toShort() +
                            (LENGTH_KEY.toLong() xor XOR_KEY).toInt()).toShort().toInt()
                }
            }
            // For zero or negative lengths nothing is appended, and out receives the builder's
            // empty contents.
            if (length > 0) {
                val start = startKey + length - 2 + (OFFSET_KEY.toLong() xor XOR_KEY).toInt()
                val extra = if (fromTable) 1 else 0
                // Table-derived lengths start one slot further along; reading then moves toward
                // lower indices from this position.
                state.position = start + extra
                // The third reflected method receives the state, tableKey, STREAM_KEY and the
                // builder. Its result must be a StringBuilder or the cast below throws, and the
                // first character appended is whatever state.current holds after the call.
                val result: Any? = try {
                    val cache = ReflectionCache.cache
                    var method = cache[-1999458868]
                    if (method == null) {
                        val loaded = ReflectionCache.loadClass(
                            2111 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                            KeyEvent.getDeadChar(0, 0).toChar(),
                            47 - Gravity.getAbsoluteGravity(0, 0)
                        ) as Class<*>
                        val nameBase = (nameSeed and 7).toByte()
                        val nameOffset = (nameBase - 1).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(nameBase, nameOffset.toShort(), nameOffset.toInt(), nameOut)
                        val name = nameOut[0] as String
                        method = loaded.getMethod(name, Any::class.java, Int::class.java, Int::class.java, Any::class.java)
                        cache[-1999458868] = method
                    }
                    (method as Method).invoke(null, state, tableKey, STREAM_KEY, builder)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                (result as StringBuilder).append(state.current)
                state.previous = state.current
                var table = byteTable
                if (table != null) {
                    val decoded = ByteArray(table.size)
                    for (index in table.indices) {
                        decoded[index] = (table[index].toLong() xor XOR_KEY).toInt().toByte()
                    }
                    table = decoded
                }
                // useByteTable is true exactly when byteTable is non-null, which picks the array
                // read in the loop.
                val useByteTable = table != null
                // The count starts at 1 because the first character is already appended. For
                // example, length 3 reads two more entries, at position p and then p-1.
                state.count = 1
                while (state.count < length) {
                    if (!useByteTable) {
                        val value = (shortTable!![state.position--].toLong() xor XOR_KEY).toInt().toShort()
                        // Each character is the previous character's code plus (value + shift),
                        // narrowed to Short and XORed with the sign-extended mask. For example, a
                        // previous code of 100, a narrowed sum of 5 and a mask of 0 give 105;
                        // toChar keeps only the low 16 bits.
                        state.current = (state.previous.code + ((value + shift).toShort().toInt() xor mask.toInt())).toChar()
                    } else {
                        val value = (byteTable!![state.position--].toLong() xor XOR_KEY).toInt().toByte()
                        // Same rule as the short branch, but the sum is narrowed to Byte before
                        // the XOR.
                        state.current = (state.previous.code + ((value + shift).toByte().toInt() xor mask.toInt())).toChar()
                    }
                    builder.append(state.current)
                    state.previous = state.current
                    state.count++
                }
            }
            out[0] = builder.toString()
        }

        // Builds a reflected method name from the name table
        private fun decodeName(base: Byte, offsetSeed: Short, lengthSeed: Int, out: Array<Any?>) {
            val source = nameTable
            // The read index starts at 4 minus twice offsetSeed and advances by one per character
            // after the first.
            var index = 4 - offsetSeed * 2
            var value = base + 65
            val doubled = lengthSeed * 2
            // The name has 1 - 2*lengthSeed bytes. Every call site passes lengthSeed 0, giving a
            // one-byte name, so the loop returns on its first pass without reading source.
            val result = ByteArray(1 - doubled)
            // last is the final write position; the loop ends once that slot is filled.
            val last = 0 - doubled
            var position: Int
            // With no table, the start value and index are derived from index and last instead.
            if (source == null) {
                var next = index
                next++
                value = -index + last
                position = 0
                index = next
            } else {
                position = 0
            }
            while (true) {
                result[position] = value.toByte()
                if (position == last) {
                    // This constructor takes a high byte of 0, so each byte b becomes the
                    // character with code b and 0xFF, mapping bytes to codes 0 through 255.
                    out[0] = java.lang.String(result, 0).toString()
                    return
                }
                position++
                val step = source!![index]
                index++
                value = -step + value
            }
        }
    }
}
