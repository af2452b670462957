/*
 * Holds an SDK type string and an encrypted payload string as an immutable pair, with
 * data-class-style accessors, componentN destructuring, copy, equals, hashCode and toString. Most
 * members also advance two counters in the companion object, phaseA and phaseI, modulo 128, so
 * calls on any instance change state that every instance shares. toString gets its fixed text from
 * decodeString, which puts character pairs through 16 rounds each. The step of each round is a
 * method found by reflection and kept in ReflectionCache.cache under a fixed integer key.
 * buildName builds the method names for those lookups from decodeTable.
 */
package com.pelvinex.mobileEnablement.validatePayloadService.model

import android.graphics.Color
import android.os.Process
import android.view.View
import android.view.ViewConfiguration
import com.pelvinex.mobileEnablement.displayCard.loader.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.cipher.IndexHolder
import java.lang.reflect.Method

/**
 * Both constructor values are private and never reassigned, so the getters, the component
 * functions and copy are the only ways to read or vary them.
 */
class ValidatePayloadRequest (
    private val sdkType: String,
    private val encPayload: String
) {

    /**
     * The counters and keys here belong to the class, not to an instance, so concurrent use of
     * different requests still touches the same variables.
     */
    companion object {
        /**
         * Every update to these counters takes a sum modulo 128, so each one stays within 0..127.
         */
        private var decodePhaseA: Int = 0
        private var decodePhaseB: Int = 1
        private var phaseA: Int = 0
        private var phaseI: Int = 1
        val decodeSeed: Int = 244
        val decodeTable: ByteArray = byteArrayOf()
        /**
         * These keys enter each round only after an XOR with a 64-bit constant and truncation to
         * Int and then to Char, so just their low 16 bits count.
         */
        private var keyE: Char = 37374.toChar()
        private var keyD: Char = 35127.toChar()
        private var keyB: Char = 8044.toChar()
        private var keyC: Char = 2023.toChar()

        /**
         * Decodes s two characters at a time and stores the first i decoded characters as a String
         * in object[0]. A null s or a null object fails at the non-null assertions with a
         * NullPointerException.
         */
        private fun decodeString(s: String?, i: Int, `object`: Array<Any?>?) {
            var phase = decodePhaseA + 41
            decodePhaseB = phase % 128
            val source: CharArray?
            if (s != null) {
                source = s.toCharArray()
                phase = decodePhaseA + 73
                decodePhaseB = phase % 128
            } else {
                source = null
            }
            val charArray = source!!
            val indexHolder = IndexHolder()
            val charArray2 = CharArray(charArray.size)
            indexHolder.index = 0
            val charArray3 = CharArray(2)
            // Nothing in this loop body changes indexHolder.index except the reflectively resolved
            // call at the end of each pass, so that call alone moves the loop forward.
            while (indexHolder.index < charArray.size) {
                val start = indexHolder.index
                charArray3[0] = charArray[start]
                // This reads start + 1, so an input of odd length goes past the end of the array
                // and throws.
                charArray3[1] = charArray[start + 1]
                // The round constant drops by 40503 after each round, for example 58224 becomes
                // 17721 after the first round, and Int arithmetic lets it go negative in later
                // rounds.
                var i2 = 58224
                // Each pair of chars goes through 16 rounds, each round step resolved reflectively
                for (i3 in 0..15) {
                    phase = decodePhaseB + 99
                    decodePhaseA = phase % 128
                    val c2 = charArray3[1]
                    val c7 = charArray3[0]
                    val sum1 = (c7.code + i2) xor ((c7.code shl 4) +
                            (keyD.code.toLong() xor 0x1b490974d01c68b5L).toInt().toChar().code)
                    val shift1 = c7.code ushr 5
                    // The two half-rounds share cache key 1877248522, so whichever one resolves
                    // the method first fixes it for both, and the other loadClass call never runs
                    // after that.
                    val c3 = try {
                        val cache = ReflectionCache.cache
                        var round: Any? = cache[1877248522]
                        if (round == null) {
                            val owner = ReflectionCache.loadClass(
                                1227 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                                (27469 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toChar(),
                                45 - Color.blue(0)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            buildName(0, 1, 0, name)
                            val intType = Int::class.javaPrimitiveType
                            round = owner.getMethod(name[0] as String, intType, intType, intType, intType)
                            cache[1877248522] = round
                        }
                        (round as Method).invoke(null, c2.code, sum1, shift1, keyB.code) as Char
                    } catch (e: Throwable) {
                        // Method.invoke wraps the callee's exception in an
                        // InvocationTargetException, and rethrowing its cause passes the callee's
                        // own exception up.
                        throw e.cause ?: e
                    }
                    charArray3[1] = c3

                    val c4 = charArray3[0]
                    val sum2 = (c3.code + i2) xor ((c3.code shl 4) +
                            (keyC.code.toLong() xor 0x1b490974d01c68b5L).toInt().toChar().code)
                    val shift2 = c3.code ushr 5
                    val c5 = try {
                        val cache = ReflectionCache.cache
                        var round: Any? = cache[1877248522]
                        if (round == null) {
                            val owner = ReflectionCache.loadClass(
                                ((Process.getThreadPriority(0) + 20) shr 6) + 1227,
                                ((ViewConfiguration.getLongPressTimeout() shr 16) + 27469).toChar(),
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 45
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            buildName(0, 1, 0, name)
                            val intType = Int::class.javaPrimitiveType
                            round = owner.getMethod(name[0] as String, intType, intType, intType, intType)
                            cache[1877248522] = round
                        }
                        (round as Method).invoke(null, c4.code, sum2, shift2, keyE.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    charArray3[0] = c5

                    var c6 = i2 - 40503
                    i2 = c6
                    phase = decodePhaseA + 19
                    decodePhaseB = phase % 128
                }
                // Each decoded pair goes back to the same two positions it came from, so the
                // output has the same layout as the input.
                charArray2[indexHolder.index] = charArray3[0]
                charArray2[indexHolder.index + 1] = charArray3[1]
                try {
                    val cache = ReflectionCache.cache
                    var advance: Any? = cache[280807649]
                    if (advance == null) {
                        val owner = ReflectionCache.loadClass(
                            441 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                            ((Process.myTid() shr 22) + 2027).toChar(),
                            54 - (ViewConfiguration.getTapTimeout() shr 16)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        buildName(0, 0, 0, name)
                        advance = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[280807649] = advance
                    }
                    (advance as Method).invoke(null, indexHolder, indexHolder)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // If i is larger than the decoded length, String(chars, offset, count) throws
            // StringIndexOutOfBoundsException.
            `object`!![0] = String(charArray2, 0, i)
        }

        /**
         * The first byte is s1 * 3 + 98, and each later byte subtracts the next table entry,
         * starting at index s * 4 + 4, from the running value. With i = 0 the length is 1, so the
         * loop returns after one byte and never reads the table.
         */
        private fun buildName(s: Short, s1: Short, i: Int, out: Array<Any?>) {
            val table: ByteArray? = decodeTable
            var value = s1 * 3 + 98
            val length = 1 - i * 4
            var position = s * 4 + 4
            val bytes = ByteArray(length)
            var index: Int
            if (table == null) {
                var next = position
                next++
                index = 0
                value = -position + value
                position = next
            } else {
                index = 0
            }
            while (true) {
                bytes[index] = value.toByte()
                index++
                if (index == length) {
                    // Each byte becomes one char with a zero high byte
                    out[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                val b = table!![position]
                position++
                value = -b + value
            }
        }
    }

    /**
     * Lets code destructure the request as val (type, payload) = request, and this returns the SDK
     * type.
     */
    operator fun component1(): String {
        val i = phaseA + 57
        val i1 = i % 128
        phaseI = i1
        val sdkType = this.sdkType
        val i3 = i1 + 97
        phaseA = i3 % 128
        return sdkType
    }

    operator fun component2(): String {
        var i = phaseI
        val i1 = i + 13
        phaseA = i1 % 128
        if (i1 % 2 != 0) {
            throw NullPointerException()
        }
        val encPayload = this.encPayload
        i += 81
        phaseA = i % 128
        if (i % 2 != 0) {
            throw NullPointerException()
        }
        return encPayload
    }

    /**
     * Builds a new request rather than changing this one, and each field left out keeps this
     * instance's value.
     */
    fun copy(sdkType: String = this.sdkType, encPayload: String = this.encPayload): ValidatePayloadRequest {
        val request = ValidatePayloadRequest(sdkType, encPayload)
        val i = phaseA + 5
        phaseI = i % 128
        return request
    }

    override fun equals(other: Any?): Boolean {
        // The identity check short-circuits before any field is compared.
        if (this === other) {
            val i = phaseA + 83
            val i1 = i % 128
            phaseI = i1
            val i3 = i1 + 75
            phaseA = i3 % 128
            if (i3 % 2 != 0) {
                throw NullPointerException()
            }
            return true
        }
        if (other !is ValidatePayloadRequest) {
            return false
        }
        // sdkType is compared first, so a request with a different SDK type returns false without
        // looking at the payload.
        if (sdkType == other.sdkType) {
            if (encPayload != other.encPayload) {
                val i = phaseI + 101
                phaseA = i % 128
                return i % 2 != 0
            }
            return true
        }
        return false
    }

    fun getEncPayload(): String {
        val i = phaseA + 73
        val i1 = i % 128
        phaseI = i1
        val encPayload = this.encPayload
        val i3 = i1 + 125
        phaseA = i3 % 128
        if (i3 % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
        return encPayload
    }

    fun getSdkType(): String {
        val i = phaseI + 17
        var i1 = i % 128
        phaseA = i1
        val sdkType: String
        if (i % 2 != 0) {
            sdkType = this.sdkType
            throw ArithmeticException("/ by zero")
        } else {
            sdkType = this.sdkType
        }
        i1 += 101
        phaseI = i1 % 128
        if (i1 % 2 == 0) {
            throw NullPointerException()
        }
        return sdkType
    }

    override fun hashCode(): Int {
        val i = phaseI + 23
        phaseA = i % 128
        // Combines the two String hashes the usual 31-based way, wrapping on Int overflow. For
        // example, field hashes of 1 and 1 give 32.
        val result = sdkType.hashCode() * 31 + encPayload.hashCode()
        val i3 = phaseA + 23
        phaseI = i3 % 128
        return result
    }

    override fun toString(): String {
        var obj = arrayOfNulls<Any>(1)
        // View.MeasureSpec.makeMeasureSpec(0, 0) yields 0, so the requested length works out to
        // 31.
        decodeString("", 31 + View.MeasureSpec.makeMeasureSpec(0, 0), obj)
        // Interning makes equal decoded text share one pooled String instance.
        val prefix = (obj[0] as String?)!!.intern()
        val sdkType = this.sdkType
        val separator = arrayOfNulls<Any>(1)
        // View.resolveSizeAndState(0, 0, 0) yields 0, so the separator length argument is 13.
        decodeString("", 13 - View.resolveSizeAndState(0, 0, 0), separator)
        var string =
            prefix + sdkType + (separator[0] as String?)!!
                .intern() + this.encPayload + ""
        var i = phaseI + 19
        phaseA = i % 128
        if (i % 2 != 0) {
            throw NullPointerException()
        }
        return string
    }
}
