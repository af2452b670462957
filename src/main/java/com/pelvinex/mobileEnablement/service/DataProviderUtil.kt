/*
 * Logs a NetworkError through Logger, with a label that depends on the kind of error. Each label
 * comes from decodeString, which maps each character through reflected methods cached in
 * ReflectionCache.methods while advancing a CallState. Per character, the parity of decodeSeed
 * chooses between dividing by a value derived from decodeKey and xoring with it. decodeKey is set
 * in the object's init block, so it is in place before logNetworkError can decode anything. The
 * counters are object-level state shared by all callers.
 */
package com.pelvinex.mobileEnablement.service

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.displayCard.cache.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.state.CallState
import com.pelvinex.mobileFoundation.dataProvider.Logger
import com.pelvinex.mobileFoundation.dataProvider.NetworkError
import java.lang.reflect.Method

object DataProviderUtil {
    /**
     * Source bytes that decodeMethodName reads after its first byte; a null value sends it down
     * the null branch.
     */
    @JvmField
    val methodNameBytes: ByteArray? = byteArrayOf()

    @JvmField
    val methodNameSeed: Int = 128

    private var decodeKey = 0L
    private var decodeStep = 0
    private var decodeSeed = 1
    private var logStep = 0
    private var logSeed = 1

    /**
     * Runs once, on first access to the object, so initDecodeKey sets decodeKey before any
     * decodeString call reads it.
     */
    init {
        initDecodeKey()
        val step = logSeed + 15
        logStep = step % 128
    }

    private fun initDecodeKey() {
        decodeKey = 4110402700614439173L
    }

    /**
     * A Server error logs the tag, a label, the status code, a space and the message; for example,
     * tag "Net", status 503 and message "down" give "Net" + label + "503 down". NoNetwork and
     * Timeout log the tag and their label. Any other error logs only its label, without the tag.
     */
    fun logNetworkError(tag: String, networkError: NetworkError) {
        val entry = logSeed + 67
        logStep = entry % 128
        when (networkError) {
            is NetworkError.Server -> {
                val label = arrayOfNulls<Any>(1)
                // View.resolveSize(0, 0) returns 0 for an unspecified measure spec, so the key is
                // 9511.
                decodeString("", View.resolveSize(0, 0) + 9511, label)
                val prefix = (label[0] as String).intern()
                Logger.log("${tag}${prefix}${networkError.httpStatusCode} ${networkError.message}")
            }
            is NetworkError.NoNetwork -> {
                val label = arrayOfNulls<Any>(1)
                decodeString("", TextUtils.getOffsetAfter("", 0) + 61583, label)
                Logger.log("${tag}${(label[0] as String).intern()}")
            }
            is NetworkError.Timeout -> {
                val label = arrayOfNulls<Any>(1)
                // Color.argb(0, 0, 0, 0) packs to 0, so the key is 40949.
                decodeString("", Color.argb(0, 0, 0, 0) + 40949, label)
                Logger.log("${tag}${(label[0] as String).intern()}")
            }
            else -> {
                val label = arrayOfNulls<Any>(1)
                decodeString("", 51071 - (ViewConfiguration.getScrollBarFadeDuration() shr 16), label)
                // Unlike the other branches, this one does not include tag in the logged text.
                Logger.log((label[0] as String).intern())
                val exit = logStep + 59
                logSeed = exit % 128
            }
        }
    }

    // Resolves an encoded string at runtime; the result is written to result[0].
    private fun decodeString(encoded: String?, key: Int, result: Array<Any?>) {
        val chars: CharArray?
        if (encoded != null) {
            chars = encoded.toCharArray()
            val step = decodeSeed + 71
            decodeStep = step % 128
        } else {
            chars = null
        }
        val state = CallState()
        state.key = key
        val length = chars!!.size
        val values = LongArray(length)
        state.index = 0
        // The index is advanced only by the reflected call with id -760800439 in whichever branch
        // runs, so the loop ends only if that call moves state.index.
        while (state.index < chars.size) {
            val position = state.index
            val branch = decodeSeed + 77
            decodeStep = branch % 128
            // The branch depends on decodeSeed+77 being odd. On the first call decodeSeed is 1, so
            // branch is 78, which is even, and the xor path in the else block runs.
            if (branch % 2 != 0) {
                val current = chars[position]
                val methods = ReflectionCache.methods
                val value: Long = try {
                    val args = arrayOfNulls<Any>(3)
                    args[2] = state
                    args[1] = state
                    args[0] = current.code
                    var method = methods[1117257377]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            795 - ImageFormat.getBitsPerPixel(0),
                            (TextUtils.lastIndexOf("", '0') + 1).toChar(),
                            47 - View.MeasureSpec.makeMeasureSpec(0, 0)
                        ) as Class<*>
                        val zero = 0.toByte()
                        val minusOne = (zero - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        // Arguments (0, -1, 0) give a last position of 0, so decodeMethodName
                        // writes a single byte, 103 - 0*4, and returns before reading
                        // methodNameBytes.
                        decodeMethodName(zero, minusOne.toShort(), (minusOne + 1).toByte().toShort(), name)
                        method = owner.getMethod(
                            name[0] as String,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        methods[1117257377] = method
                    }
                    (method as Method).invoke(null, *args) as Long
                } catch (failure: Throwable) {
                    // Unwraps InvocationTargetException so the caller sees the exception the
                    // reflected method threw; a failure with no cause is rethrown as is.
                    val cause = failure.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw failure
                }
                // decodeKey is fixed after init, so the divisor is the same for every character in
                // this branch.
                values[position] = value / (decodeKey % 569394765896275453L)
                try {
                    val args = arrayOf<Any?>(state, state)
                    var method = methods[-760800439]
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            TextUtils.getCapsMode("", 0, 0) + 2484,
                            (-1 - TextUtils.indexOf("", '0')).toChar(),
                            TextUtils.indexOf("", "", 0) + 47
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        methods[-760800439] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (failure: Throwable) {
                    val cause = failure.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw failure
                }
            } else {
                val current = chars[position]
                val methods = ReflectionCache.methods
                val value: Long = try {
                    val args = arrayOfNulls<Any>(3)
                    args[2] = state
                    args[1] = state
                    args[0] = current.code
                    var method = methods[1117257377]
                    if (method == null) {
                        val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                        val elapsedNanos = SystemClock.elapsedRealtimeNanos()
                        val owner = ReflectionCache.loadClass(
                            795 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1),
                            ((if (elapsedNanos < 0L) -1 else if (elapsedNanos == 0L) 0 else 1) - 1).toChar(),
                            46 - ImageFormat.getBitsPerPixel(0)
                        ) as Class<*>
                        val zero = 0.toByte()
                        val minusOne = (zero - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(zero, minusOne.toShort(), (minusOne + 1).toByte().toShort(), name)
                        method = owner.getMethod(
                            name[0] as String,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        methods[1117257377] = method
                    }
                    (method as Method).invoke(null, *args) as Long
                } catch (failure: Throwable) {
                    val cause = failure.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw failure
                }
                // This matches the xor step in BaseService's decoder, but it uses this object's
                // decodeKey.
                values[position] = value xor (decodeKey xor 0x7e6e585d636d5fdL)
                try {
                    val args = arrayOf<Any?>(state, state)
                    var method = methods[-760800439]
                    if (method == null) {
                        val classId = 2484 - (ViewConfiguration.getWindowTouchSlop() shr 8)
                        val uptime = SystemClock.uptimeMillis()
                        method = (ReflectionCache.loadClass(
                            classId,
                            (1 - (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1)).toChar(),
                            47 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        methods[-760800439] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (failure: Throwable) {
                    val cause = failure.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw failure
                }
            }
            // Updating decodeSeed for each character lets the next character's branch choice
            // differ from this one's.
            val step = decodeStep + 37
            decodeSeed = step % 128
        }
        // The second pass has no branching: each Long is narrowed to its low 16 bits as a Char.
        val decoded = CharArray(length)
        state.index = 0
        while (state.index < chars.size) {
            val position = state.index
            decoded[position] = values[position].toInt().toChar()
            try {
                val args = arrayOf<Any?>(state, state)
                val methods = ReflectionCache.methods
                var method = methods[-760800439]
                if (method == null) {
                    val classId = Color.argb(0, 0, 0, 0) + 2484
                    // convertQuartSecToDecDegrees(0) is 0.0, so the sign expression yields char 0.
                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                    method = (ReflectionCache.loadClass(
                        classId,
                        (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1).toChar(),
                        47 - TextUtils.indexOf("", "", 0, 0)
                    ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                    methods[-760800439] = method
                }
                (method as Method).invoke(null, *args)
            } catch (failure: Throwable) {
                val cause = failure.cause
                if (cause != null) {
                    throw cause
                }
                throw failure
            }
        }
        // Assigning result only at the end means a failure partway through leaves result[0] unset.
        val text = String(decoded)
        val end = decodeStep + 99
        decodeSeed = end % 128
        result[0] = text
    }

    // Builds the name of the reflected decoding method; the result is written to result[0].
    private fun decodeMethodName(base: Byte, offset: Short, seed: Short, result: Array<Any?>) {
        val source = methodNameBytes
        var index = offset + 4
        val last = base * 3
        var value = 103 - seed * 4
        val bytes = ByteArray(last + 1)
        var position: Int
        // With a null source, the first byte becomes last minus the start value; a later byte
        // would need source, so only a last of 0 completes without an exception.
        if (source == null) {
            value = last + -value
            position = 0
        } else {
            position = 0
        }
        while (true) {
            bytes[position] = value.toByte()
            if (position == last) {
                // ISO-8859-1 maps each byte to one char, so the name has last+1 characters.
                result[0] = String(bytes, Charsets.ISO_8859_1)
                return
            }
            index++
            val next = source!![index]
            position++
            value += -next
        }
    }
}
