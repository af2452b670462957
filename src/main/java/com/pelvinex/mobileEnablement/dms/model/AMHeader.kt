/*
 * Holds a three-field header (kid, alg, typ) that a Builder fills in and checks, and renders it as
 * JSON through JsonUtil in toString. The Builder's setters store values and return the same
 * builder for chaining. build requires a non-empty kid, fills a null alg or typ from the outer
 * companion's defaults, then passes itself to the constructor, which copies the three fields. Both
 * companions keep Int counters that methods update modulo 128 as they run. Text is produced at
 * class load by decodeString, or on demand by decodeStringWithKey; both call helper methods that
 * are looked up by reflection and cached in ReflectionCache.methodCache under fixed integer keys.
 */
package com.pelvinex.mobileEnablement.dms.model

import android.graphics.Color
import android.graphics.PointF
import android.os.Process
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.cipher.CallState
import com.pelvinex.mobileEnablement.displayCard.cipher.CharCipher
import com.pelvinex.mobileEnablement.service.JsonUtil
import java.lang.reflect.Method

/**
 * The constructor only copies the builder's current values into private vals, so later changes to
 * the Builder do not reach a header that has already been made.
 */
class AMHeader(builder: Builder) {
    /**
     * The returned text is whatever JsonUtil.convertObjectToJson produces for this instance; the
     * counter arithmetic around the call does not feed into it.
     */
    override fun toString(): String {
        // The sum is reduced mod 128, so stateCounterA stays in 0..127. For example, with
        // stateCounterB at 1, z is 24 and stateCounterA becomes 24.
        val z = stateCounterB + 23
        stateCounterA = z % 128
        if (z % 2 != 0) {
            JsonUtil.convertObjectToJson(this)
            throw NullPointerException()
        }
        val convertObjectToJson = JsonUtil.convertObjectToJson(this)
        val z2 = stateCounterB + 111
        stateCounterA = z2 % 128
        return convertObjectToJson
    }


    /**
     * Non-empty whenever the header comes from build, because build checks the length before it
     * constructs the header.
     */
    private val kid: String
    /**
     * Declared nullable, but build replaces a null with DEFAULT_ALGORITHM before construction.
     */
    private val alg: String?
    private val typ: String?

    init {
        this.kid = builder.kid
        this.alg = builder.alg
        this.typ = builder.typ
    }

    /**
     * kid starts as an empty string, which build rejects, so setKeyIdentifier must be called with
     * a non-empty value before build.
     */
    class Builder {
        var kid = ""
        var alg: String? = null
        var typ: String? = null

        /**
         * Stores the value as given. Passing an empty string leaves the builder in the state that
         * build refuses.
         */
        fun setKeyIdentifier(str: String): Builder {
            // indexD receives (indexC + 91) mod 128; for example, indexC 0 gives 91. This value
            // never reaches the stored field.
            val z = indexC + 91
            indexD = z % 128
            this.kid = str
            val z2 = indexC + 41
            indexD = z2 % 128
            return this
        }

        fun setType(str: String): Builder {
            val z = indexC + 33
            indexD = z % 128
            if (z % 2 == 0) {
                this.typ = str
                throw ArithmeticException("/ by zero")
            }
            this.typ = str
            return this
        }

        /**
         * Overrides the DEFAULT_ALGORITHM that build would otherwise apply. If it is called more
         * than once, the last value is kept.
         */
        fun setAlgorithm(str: String): Builder {
            val z = indexC + 93
            indexD = z % 128
            this.alg = str
            val z2 = indexC + 21
            indexD = z2 % 128
            return this
        }

        /**
         * The kid check runs before any defaults are written, so a missing kid fails with nothing
         * changed. Defaults are written into the builder itself, so a second build from the same
         * builder sees them as already set.
         */
        @Throws(Exception::class)
        fun build(): AMHeader {
            val z = indexC + 77
            indexD = z % 128
            // Only a zero-length kid is rejected; any other content passes, whitespace included.
            if (this.kid.length != 0) {
                if (this.alg == null) {
                    val z2 = indexC + 27
                    indexD = z2 % 128
                    if (z2 % 2 == 0) {
                        this.alg = AMHeader.DEFAULT_ALGORITHM
                        throw ArithmeticException("/ by zero")
                    } else {
                        this.alg = AMHeader.DEFAULT_ALGORITHM
                    }
                }
                if (this.typ == null) {
                    val z3 = indexD + 39
                    indexC = z3 % 128
                    if (z3 % 2 != 0) {
                        this.typ = AMHeader.DEFAULT_MEDIA_TYPE
                        throw ArithmeticException("/ by zero")
                    } else {
                        this.typ = AMHeader.DEFAULT_MEDIA_TYPE
                    }
                }
                // The constructor reads this builder's fields at this point, so the defaults must
                // be applied above it.
                val builder = AMHeader(this)
                val z4 = indexC + 57
                indexD = z4 % 128
                return builder
            }
            val z5 = indexC + 85
            indexD = z5 % 128
            // The failure message is produced by decodeStringWithKey instead of being written
            // literally. Its key is the touch slop shifted right by 8 bits.
            val i = ViewConfiguration.getTouchSlop() shr 8
            val strArr = arrayOfNulls<Any>(1)
            decodeStringWithKey("", i, strArr)
            // intern() returns the pooled copy of the message. The thrown type is plain Exception,
            // which matches the @Throws declaration.
            throw Exception((strArr[0] as String).intern())
        }
        companion object {
            /**
             * This byte table is read by decodeKeyBytesToString and is set by initDecodeTable
             * while the companion initialises.
             */
            @JvmField
            var decodeKey: ByteArray? = null
            /**
             * Only its low bits are used: with 67 from initDecodeTable, 67 and 5 gives 1, so
             * decodeStringWithKey passes first 1 and count 0.
             */
            @JvmField
            var decodeOffset: Int = 0
            /**
             * These four counters wrap modulo 128 on each update and do not feed any string or
             * object that the methods return.
             */
            private var indexA: Int = 0
            private var indexB: Int = 0
            private var indexC: Int = 0
            private var indexD: Int = 0
            /**
             * It is XORed with a constant before it is passed to CharCipher.decrypt, and it is
             * also passed unchanged as the third argument of the per-character reflective call.
             */
            private var xorKey: Long = 0

            /**
             * Runs once, when the Builder companion is first used. initDecodeTable overwrites the
             * zero just assigned to decodeOffset.
             */
            init {
                decodeOffset = 0
                initDecodeTable()
                indexA = 0
                indexB = 1
                indexC = 0
                indexD = 1
                xorKey = 151848132997719061L
            }

            private fun initDecodeTable() {
                decodeKey = byteArrayOf()
                decodeOffset = 67
            }

            // Builds a reflective method name from the key table, walking it downwards.
            private fun decodeKeyBytesToString(
                first: Int,
                count: Int,
                shift: Byte,
                str: Array<Any?>
            ) {
                // Each output byte is the running value. The next value subtracts the table entry
                // at position, so the reading moves forward while the value descends.
                var current = first + 118
                // last is the final write index, so the array holds count*4+1 bytes; for example,
                // count 2 gives 9 bytes.
                val last = count * 4
                val table = decodeKey
                // Reading starts at index 4 for shift 0 and at index 0 for shift 1.
                var position = 4 - shift * 4
                val bytes = ByteArray(last + 1)
                var written = 0
                // With count 0 the loop returns after the first byte, so the table is never read
                // and the result is one byte equal to the start value.
                if (table == null) {
                    current = -current + position
                    position++
                }
                while (true) {
                    bytes[written] = current.toByte()
                    val next = written + 1
                    if (written == last) {
                        // ISO-8859-1 maps each byte to the char with the same code from 0 to 255,
                        // so the bytes convert one for one.
                        str[0] = String(bytes, charset("ISO-8859-1"))
                        return
                    }
                    current = -table!![position] + current
                    position++
                    written = next
                }
            }

            // Decodes an obfuscated string, skipping the four leading key characters of the result.
            private fun decodeStringWithKey(encoded: String, key: Int, str: Array<Any?>) {
                val step = indexA + 5
                indexB = step % 128
                // decrypt receives xorKey XORed with a constant, the input chars and the caller's
                // key. The first four characters of its result act only as a repeating mask.
                val chars = encoded.toCharArray()
                val cipher = CharCipher()
                val decoded = CharCipher.decrypt(xorKey xor 0x8c7c22df53ece73L, chars, key)
                // Starting at 4 skips the mask characters. Each later character is mixed with
                // decoded[index % 4]; for example, index 5 uses mask position 1.
                cipher.index = 4
                while (cipher.index < decoded.size) {
                    val index = cipher.index
                    val next = indexB + 121
                    indexA = next % 128
                    // offset is the character's position in the final string, which is index minus
                    // the four skipped characters.
                    cipher.offset = index - 4
                    val offset = cipher.offset
                    val mixed = (decoded[index].code xor decoded[index % 4].code).toLong()
                    val position = offset.toLong()
                    val seed = xorKey
                    val value = try {
                        val args = arrayOfNulls<Any>(3)
                        args[2] = seed
                        args[1] = position
                        args[0] = mixed
                        // The Method is resolved once, stored in the shared methodCache under a
                        // fixed key, and reused on later iterations and calls.
                        val methods = ReflectionCache.methodCache
                        var method = methods[-1159755874]
                        if (method == null) {
                            val cls = ReflectionCache.resolveClass(
                                ExpandableListView.getPackedPositionType(0L) + 495,
                                (-1 - TextUtils.lastIndexOf("", '0')).toChar(),
                                53 - (ViewConfiguration.getPressedStateDuration() shr 16)
                            ) as Class<*>
                            // first is 1, and second is first - 1, so 0; second serves as both
                            // count and shift.
                            val first = (decodeOffset and 5).toByte()
                            val second = (first - 1).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeKeyBytesToString(first.toInt(), second.toInt(), second, nameOut)
                            val longType = Long::class.javaPrimitiveType
                            // The target is a static method that takes three primitive longs and
                            // is invoked with a null receiver. Its Char result replaces
                            // decoded[index].
                            method = cls.getMethod(nameOut[0] as String, longType, longType, longType)
                            methods[-1159755874] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (t: Throwable) {
                        // Reflection wraps exceptions thrown by the target in
                        // InvocationTargetException, so rethrowing the cause passes the original
                        // exception up to the caller.
                        throw t.cause ?: t
                    }
                    decoded[index] = value
                    // Nothing else in this loop changes cipher.index, so moving on to the next
                    // character depends on this call, which receives the cipher object twice.
                    try {
                        val args = arrayOf<Any?>(cipher, cipher)
                        val methods = ReflectionCache.methodCache
                        var method = methods[-320835046]
                        if (method == null) {
                            val elapsedCpuTime = Process.getElapsedCpuTime()
                            val cls = ReflectionCache.resolveClass(
                                2017 - (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1),
                                ExpandableListView.getPackedPositionType(0L).toChar(),
                                48 - (KeyEvent.getMaxKeyCode() shr 16)
                            ) as Class<*>
                            val nameByte: Byte = 0
                            val nameOut = arrayOfNulls<Any>(1)
                            // With all three arguments zero, decodeKeyBytesToString returns a
                            // one-byte name and does not read decodeKey.
                            decodeKeyBytesToString(nameByte.toInt(), nameByte.toInt(), nameByte, nameOut)
                            method = cls.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            methods[-320835046] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                }
                // Drops the four mask characters, so the result has length decoded.size - 4.
                str[0] = String(decoded, 4, decoded.size - 4)
            }
        }
    }

    companion object {
        @JvmField
        var headerDecodeTable: ByteArray? = null
        @JvmField
        var headerDecodeOffset: Int = 0
        /**
         * Set in initXorKey. XORed with a second constant, it forms the mask applied to each long
         * that decodeString gets back from its first reflective call.
         */
        private var headerXorKey: Long = 0
        private var decodeCounterA: Int = 0
        private var decodeCounterB: Int = 0
        /**
         * Updated by toString and by the end of init. They do not affect the JSON text.
         */
        private var stateCounterA: Int = 0
        private var stateCounterB: Int = 0
        /**
         * These have no initialiser, so init must assign both. build copies them into typ and alg
         * when those are unset.
         */
        private val DEFAULT_MEDIA_TYPE: String
        private val DEFAULT_ALGORITHM: String

        /**
         * Order matters here: the table and the key must be set before the two decodeString calls
         * read them.
         */
        init {
            initHeaderDecodeTable()
            decodeCounterA = 0
            decodeCounterB = 1
            stateCounterA = 0
            stateCounterB = 1
            initXorKey()
            // The pid is shifted right 22 bits, so the key equals the base 34649 unless the pid is
            // at least 4194304.
            val i = (Process.myPid() shr 22) + 34649
            val mediaTypeOut = arrayOfNulls<Any>(1)
            decodeString("", i, mediaTypeOut)
            DEFAULT_MEDIA_TYPE = (mediaTypeOut[0] as String).intern()
            // Color.red(0) is 0, so this key is always 4567.
            val i1 = Color.red(0) + 4567
            val algorithmOut = arrayOfNulls<Any>(1)
            decodeString("", i1, algorithmOut)
            DEFAULT_ALGORITHM = (algorithmOut[0] as String).intern()
            val i2 = stateCounterA + 77
            stateCounterB = i2 % 128
            if (i2 % 2 == 0) {
                throw NullPointerException()
            }
        }

        private fun initHeaderDecodeTable() {
            headerDecodeTable = byteArrayOf()
            headerDecodeOffset = 228
        }

        private fun initXorKey() {
            headerXorKey = -795720985767337654L
        }

        // Builds a reflective method name from the header decode table.
        private fun decodeBytesToString(
            first: Short,
            count: Int,
            base: Short,
            str: Array<Any?>
        ) {
            val table = headerDecodeTable
            // first 0 starts reading at index 4, and each step up in first moves the start back by
            // two entries.
            var position = 4 - first * 2
            // The output holds count*2+1 bytes, starting from base*3+103. Each later byte adds the
            // next table entry.
            val size = count * 2 + 1
            var current = base * 3 + 103
            val bytes = ByteArray(size)
            var written = 0
            if (table == null) {
                current = position + current
                position++
            }
            while (true) {
                val next = written + 1
                bytes[written] = current.toByte()
                // The check comes after the write, so count 0 returns one byte without touching
                // the table.
                if (next == size) {
                    str[0] = String(bytes, charset("ISO-8859-1"))
                    return
                }
                current += table!![position]
                position++
                written = next
            }
        }

        // Decodes an obfuscated string character by character through reflectively resolved helpers.
        private fun decodeString(encoded: String, key: Int, str: Array<Any?>) {
            val step = decodeCounterA + 67
            decodeCounterB = step % 128
            val chars: CharArray
            if (step % 2 == 0) {
                chars = encoded.toCharArray()
                throw ArithmeticException("/ by zero")
            } else {
                chars = encoded.toCharArray()
            }
            // CallState carries the key and the loop index to the reflective helpers, which
            // receive the same object in both state parameters.
            val state = CallState()
            state.key = key
            val length = chars.size
            val decoded = LongArray(length)
            state.index = 0
            // As in decodeStringWithKey, only the reflective call below advances state.index; this
            // loop never increments it.
            while (state.index < chars.size) {
                val index = state.index
                val ch = chars[index]
                val value = try {
                    val args = arrayOfNulls<Any>(3)
                    args[2] = state
                    args[1] = state
                    args[0] = ch.code
                    val methods = ReflectionCache.methodCache
                    var method = methods[1117257377]
                    if (method == null) {
                        // MeasureSpec.getSize(0), Color.green(0) and PointF.length(0, 0) are all
                        // 0, so resolveClass gets 796, char 0 and 47.
                        val classIndex = 796 - View.MeasureSpec.getSize(0)
                        val classChar = Color.green(0).toChar()
                        val pointLength = PointF.length(0.0f, 0.0f)
                        val cls = ReflectionCache.resolveClass(
                            classIndex,
                            classChar,
                            (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 47
                        ) as Class<*>
                        val nameByte: Byte = 0
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeBytesToString(nameByte.toShort(), nameByte.toInt(), nameByte.toShort(), nameOut)
                        method = cls.getMethod(
                            nameOut[0] as String,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        methods[1117257377] = method
                    }
                    (method as Method).invoke(null, *args) as Long
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
                // Every character uses the same mask, the XOR of headerXorKey with a second
                // constant.
                decoded[index] = value xor (headerXorKey xor 0x7e6e585d636d5fdL)
                try {
                    // Cache key -760800439 is shared with the second loop, so whichever runs first
                    // resolves the method for both.
                    val args = arrayOf<Any?>(state, state)
                    val methods = ReflectionCache.methodCache
                    var method = methods[-760800439]
                    if (method == null) {
                        method = (ReflectionCache.resolveClass(
                            (ViewConfiguration.getWindowTouchSlop() shr 8) + 2484,
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24).toChar(),
                            Color.alpha(0) + 47
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        methods[-760800439] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
                val next = decodeCounterB + 45
                decodeCounterA = next % 128
            }
            val result = CharArray(length)
            state.index = 0
            while (state.index < chars.size) {
                val index = state.index
                // toInt().toChar() keeps only the low 16 bits, so any higher bits of each decoded
                // long are dropped.
                result[index] = decoded[index].toInt().toChar()
                try {
                    val args = arrayOf<Any?>(state, state)
                    val methods = ReflectionCache.methodCache
                    var method = methods[-760800439]
                    if (method == null) {
                        // These zero-valued expressions build arguments for the same cache slot as
                        // the first loop. The lookup runs only if that slot is still empty.
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        method = (ReflectionCache.resolveClass(
                            (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 2484,
                            TextUtils.indexOf("", "").toChar(),
                            47 - TextUtils.indexOf("", "", 0, 0)
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        methods[-760800439] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
            }
            // The result has one char for each input char, so its length equals the input length.
            str[0] = String(result)
        }
    }
}
