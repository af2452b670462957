/*
 * Assembles an Endpoint from path segments and provides the base type for service clients.
 * buildEndpoint drops null and empty segments, removes matches of two regexes from each remaining
 * one, and joins them with a separator. The regex texts and the separator are produced at runtime
 * by decodeString. decodeString maps each character to a Long through a method found by reflection
 * and cached in ReflectionCache.methods, and advances a shared CallState between characters.
 * decodeMethodName builds that method's name from endpointNameBytes. The top-level counters are
 * mutable state shared by every call in the process.
 */
package com.pelvinex.mobileEnablement.service

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.displayCard.cache.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.state.CallState
import com.pelvinex.mobileFoundation.dataProvider.Endpoint
import com.pelvinex.mobileFoundation.dataProvider.Headers
import java.lang.reflect.Method

@JvmField
var endpointNameBytes: ByteArray? = byteArrayOf()

@JvmField
val endpointNameSeed: Int = 11

private var decodeStep = 0
private var decodeSeed = 1
private var routeStep = 0
private var routeSeed = 1
/**
 * Mixed into every decoded value in decodeString through an xor with a second constant, so
 * changing it changes every string this file produces.
 */
private var decodeKey = 7819723764295117113L

/**
 * Only non-null, non-empty segments are kept, in the order given; the result is one string passed
 * to Endpoint.
 */
fun buildEndpoint(vararg segments: String?): Endpoint {
    val beginPattern = arrayOfNulls<Any>(1)
    // The key is 49177 whenever the key-repeat delay is below 65536 ms, because the shift by 16
    // then gives 0; the pattern's text exists only after decodeString runs.
    decodeString("", (ViewConfiguration.getKeyRepeatDelay() shr 16) + 49177, beginPattern)
    val regexBegin = Regex((beginPattern[0] as String).intern())
    val endPattern = arrayOfNulls<Any>(1)
    decodeString("", TextUtils.getOffsetBefore("", 0) + 64997, endPattern)
    val regexEnd = Regex((endPattern[0] as String).intern())
    // Holds the accepted segments before trimming; it is rebuilt on every call, so nothing carries
    // over between endpoints.
    var tempRoute: MutableList<String> = arrayListOf()

    segments.forEach {
        if (it != null) {
            val check = routeStep + 27
            routeSeed = check % 128
            if (check % 2 == 0) {
                it.length
                throw NullPointerException()
            }
            // Empty strings are dropped here, but a segment made only of matched characters still
            // becomes empty after trimming and then yields two adjacent separators in the join.
            if (it.isNotEmpty()) {
                val seed = routeSeed
                val first = seed + 83
                routeStep = first % 128
                val second = seed + 55
                routeStep = second % 128
                if (second % 2 != 0) {
                    tempRoute.add(it)
                    throw NullPointerException()
                }
                tempRoute.add(it)
            }
        }
    }
    // Regex.replace removes every match, not just the first, so regexBegin runs over the whole
    // segment before regexEnd does.
    val routeTrimSlashes =
        tempRoute.map {
            val withoutLeading = it.replace(regexBegin, "")
            val step = routeSeed + 105
            routeStep = step % 128
            withoutLeading.replace(regexEnd, "")
        }.joinToString(decodedSeparator())

    return Endpoint(routeTrimSlashes)
}

/**
 * Decodes the separator again on every call instead of caching it; Color.blue(0) is 0, so the key
 * is 31547.
 */
private fun decodedSeparator(): String {
    val separator = arrayOfNulls<Any>(1)
    decodeString("", 31547 - Color.blue(0), separator)
    return (separator[0] as String).intern()
}

// Resolves an encoded string at runtime; the result is written to result[0].
private fun decodeString(encoded: String?, key: Int, result: Array<Any?>) {
    // A null encoded value leaves chars null, and the chars!! below then throws
    // NullPointerException.
    val chars: CharArray?
    if (encoded != null) {
        val step = decodeSeed + 119
        decodeStep = step % 128
        chars = encoded.toCharArray()
    } else {
        chars = null
    }
    // Nothing in this function increments state.index inside either loop, so each pass depends on
    // the reflected call with id -760800439 to move the index forward.
    val state = CallState()
    state.key = key
    val length = chars!!.size
    val values = LongArray(length)
    state.index = 0
    val start = decodeSeed + 65
    decodeStep = start % 128
    while (state.index < chars.size) {
        val position = state.index
        val current = chars[position]
        // Methods are cached by integer id; the first lookup loads the owner class and resolves
        // the method, and later characters and calls reuse it.
        val methods = ReflectionCache.methods
        val value: Long = try {
            val args = arrayOfNulls<Any>(3)
            args[2] = state
            args[1] = state
            args[0] = current.code
            var method = methods[1117257377]
            if (method == null) {
                val owner = ReflectionCache.loadClass(
                    ExpandableListView.getPackedPositionGroup(0L) + 796,
                    ExpandableListView.getPackedPositionGroup(0L).toChar(),
                    47 - Gravity.getAbsoluteGravity(0, 0)
                ) as Class<*>
                val zero = 0.toByte()
                val zeroCopy = zero
                val name = arrayOfNulls<Any>(1)
                // With all-zero arguments decodeMethodName produces a one-byte name from its start
                // value alone, without reading endpointNameBytes.
                decodeMethodName(zero, zeroCopy.toInt(), zeroCopy.toShort(), name)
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
        // Xor is associative, so the result is the same as xoring value with decodeKey and the
        // constant in either order.
        values[position] = value xor (decodeKey xor 0x7e6e585d636d5fdL)
        try {
            val args = arrayOf<Any?>(state, state)
            var method = methods[-760800439]
            if (method == null) {
                method = (ReflectionCache.loadClass(
                    2484 - (ViewConfiguration.getTouchSlop() shr 8),
                    View.resolveSize(0, 0).toChar(),
                    (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 47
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
    // Each Long is narrowed to Int and then to Char, so only the low 16 bits survive; for example,
    // 0x10041 becomes the char with code 0x0041.
    val decoded = CharArray(length)
    state.index = 0
    while (state.index < chars.size) {
        val position = state.index
        val branch = decodeSeed + 23
        decodeStep = branch % 128
        if (branch % 2 != 0) {
            decoded[position] = values[position].toInt().toChar()
            try {
                val args = arrayOf<Any?>(state, state)
                val methods = ReflectionCache.methods
                var method = methods[-760800439]
                if (method == null) {
                    val classId = 2484 - View.resolveSizeAndState(0, 0, 0)
                    val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
                    method = (ReflectionCache.loadClass(
                        classId,
                        (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1).toChar(),
                        (ViewConfiguration.getScrollBarSize() shr 8) + 47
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
            val unreachable = 69 / 0
            continue
        }
        decoded[position] = values[position].toInt().toChar()
        try {
            val args = arrayOf<Any?>(state, state)
            val methods = ReflectionCache.methods
            var method = methods[-760800439]
            if (method == null) {
                method = (ReflectionCache.loadClass(
                    2484 - TextUtils.getOffsetAfter("", 0),
                    (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar(),
                    46 - KeyEvent.getModifierMetaStateMask().toByte()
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
    val text = String(decoded)
    val end = decodeSeed + 89
    decodeStep = end % 128
    // Returned through the array slot, not a return value, so callers allocate a one-element array
    // and cast slot 0 to String.
    result[0] = text
}

// Builds the name of the reflected decoding method; the result is written to result[0].
private fun decodeMethodName(base: Byte, count: Int, seed: Short, result: Array<Any?>) {
    val start = seed * 3 + 103
    val source = endpointNameBytes
    var index = 4 - base * 2
    var current = count * 2
    val bytes = ByteArray(current + 1)
    run fill@{
        var step: Int
        var position: Int
        val last: Int
        if (source == null) {
            step = start
            position = 0
            last = current
        } else {
            bytes[0] = start.toByte()
            position = 1
            if (current == 0) {
                return@fill
            }
            step = source[index].toInt()
            last = current
            current = start
        }
        while (true) {
            index++
            val write = position
            current += -step
            bytes[write] = current.toByte()
            position = write + 1
            if (write == last) {
                break
            }
            step = source!![index].toInt()
        }
    }
    // ISO-8859-1 maps each byte to exactly one char, so the name has bytes.size characters.
    result[0] = String(bytes, Charsets.ISO_8859_1)
}

/**
 * A client of one of the card network's services: the environment's settings and the headers every request carries.
 */
open class BaseService(val environmentConfig: EnvironmentConfiguration) {
    /**
     * Built once per instance and holds a single Accept: application/json header.
     */
    val defaultHeaders: Headers = Headers.Builder().add("Accept", "application/json").build()
}
