/*
 * Holds an error message together with the location it refers to, as a Serializable value whose
 * equality and hash both depend on the two fields. The companion keeps static counters that each
 * instance method advances modulo 128, so every instance reads and writes the same shared state.
 * toString assembles its text from strings produced by decodeString. That function runs a keyed
 * character transform whose steps are methods resolved through ReflectionBridge and cached there.
 */
package com.pelvinex.mobileEnablement.pushProvisioningService.model

import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.ReflectionBridge
import com.pelvinex.mobileEnablement.pushProvisioning.cipher.IndexHolder2
import java.io.Serializable
import java.lang.reflect.Method

/**
 * message is read-only and nullable, while location is a mutable field exposed directly to Java.
 * Changing location after the object is used as a hash key changes its hashCode.
 */
class ErrorLocation(
    private val message: String?,
    @JvmField var location: String
) : Serializable {

    companion object {
        // Control-flow counters of the string decoder
        private var cipherFlowState: Int = 0
        /**
         * Each counter is only ever assigned a value reduced modulo 128, so after its first update
         * it stays in 0..127.
         */
        private var cipherFlowStateAlt: Int = 1

        // Control-flow counters of the instance methods
        private var flowState: Int = 1
        private var flowStateAlt: Int = 0

        /**
         * Nothing in this class assigns these keys. Inside the loop each one is XORed with the
         * same 64-bit mask, so their combined contribution is identical for every decoded
         * character.
         */
        private var cipherIntKey: Int = -1229830865
        private var cipherLongKey: Long = 6049624579518907695L
        private var cipherCharKey: Char = '\u9dbf'

        /** Decodes an obfuscated string and stores it in result[0]. */
        private fun decodeString(
            primaryKey: String?,
            shift: Int,
            encoded: String?,
            secondaryKey: String?,
            keyMask: Char,
            result: Array<Any?>
        ) {
            // The parameters accept null, but the !! checks below make a null primaryKey,
            // secondaryKey or encoded string fail with NullPointerException before any character
            // is produced.
            val secondaryChars = secondaryKey?.toCharArray()
            val encodedChars: CharArray?
            if (encoded != null) {
                encodedChars = encoded.toCharArray()
                cipherFlowState = (cipherFlowStateAlt + 113) % 128
            } else {
                encodedChars = null
            }
            val primaryChars: CharArray?
            if (primaryKey != null) {
                cipherFlowState = (cipherFlowStateAlt + 101) % 128
                primaryChars = primaryKey.toCharArray()
            } else {
                primaryChars = null
            }
            // state carries the loop index and the current key character between the reflective
            // steps, which read and advance it.
            val state = IndexHolder2()
            val keyLength = primaryChars!!.size
            val key = CharArray(keyLength)
            val mixLength = secondaryChars!!.size
            val mix = CharArray(mixLength)
            System.arraycopy(primaryChars, 0, key, 0, keyLength)
            System.arraycopy(secondaryChars, 0, mix, 0, mixLength)
            // Only the first key character is masked and only the third mix character is shifted,
            // so mix must hold at least three characters; toString passes four.
            key[0] = (key[0].code xor keyMask.code).toChar()
            mix[2] = (mix[2].code + shift.toChar().code).toChar()
            val length = encodedChars!!.size
            val decoded = CharArray(length)
            state.index = 0
            while (state.index < length) {
                // Each reflective method is looked up once and stored in the shared
                // ReflectionBridge.methodCache under a fixed integer key. The platform calls in
                // the resolveClass arguments therefore run only on a cache miss.
                val methodCache = ReflectionBridge.methodCache
                val firstIndex: Int = try {
                    var method = methodCache[1986818646]
                    if (method == null) {
                        method = (ReflectionBridge.resolveClass(
                            View.resolveSize(0, 0),
                            (11827 - View.resolveSize(0, 0)).toChar(),
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 49
                        ) as Class<*>).getMethod("", Any::class.java)
                        methodCache[1986818646] = method
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (thrown: Throwable) {
                    // Method.invoke wraps exceptions thrown by the target in
                    // InvocationTargetException. Rethrowing the cause lets callers see the
                    // original exception, falling back to the throwable itself when it has no
                    // cause.
                    throw thrown.cause ?: thrown
                }
                val secondIndex: Int = try {
                    var method = methodCache[-2096797737]
                    if (method == null) {
                        val realtimeNanos = SystemClock.elapsedRealtimeNanos()
                        method = (ReflectionBridge.resolveClass(
                            (if (realtimeNanos < 0L) -1 else if (realtimeNanos == 0L) 0 else 1) - 1,
                            (11827 - TextUtils.indexOf("", "", 0)).toChar(),
                            TextUtils.indexOf("", "") + 49
                        ) as Class<*>).getMethod("", Any::class.java)
                        methodCache[-2096797737] = method
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (thrown: Throwable) {
                    throw thrown.cause ?: thrown
                }
                // key[index % 4] means only the first four key positions feed this product, so the
                // key must have at least four characters.
                val product = key[state.index % 4].code * 32718
                val current = mix[firstIndex]
                // This step's return value is ignored; its effect is on state, whose currentChar
                // is read after the next step.
                try {
                    var method = methodCache[578337525]
                    if (method == null) {
                        method = (ReflectionBridge.resolveClass(
                            Gravity.getAbsoluteGravity(0, 0),
                            (ExpandableListView.getPackedPositionType(0L) + 11827).toChar(),
                            49 - TextUtils.indexOf("", "", 0, 0)
                        ) as Class<*>).getMethod(
                            "",
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        methodCache[578337525] = method
                    }
                    (method as Method).invoke(null, state, product, current.code)
                } catch (thrown: Throwable) {
                    throw thrown.cause ?: thrown
                }
                val scaled = key[secondIndex].code * 32718
                val previous = mix[firstIndex]
                val mixed: Char = try {
                    var method = methodCache[529253003]
                    if (method == null) {
                        method = (ReflectionBridge.resolveClass(
                            View.combineMeasuredStates(0, 0),
                            (11827 - ((Process.getThreadPriority(0) + 20) shr 6)).toChar(),
                            (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 49
                        ) as Class<*>).getMethod(
                            "",
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        methodCache[529253003] = method
                    }
                    (method as Method).invoke(null, scaled, previous.code) as Char
                } catch (thrown: Throwable) {
                    throw thrown.cause ?: thrown
                }
                // Both mix and key are overwritten at secondIndex, so later iterations see values
                // changed by earlier ones and the loop must run in index order.
                mix[secondIndex] = mixed
                val keyChar = state.currentChar
                key[secondIndex] = keyChar
                val position = state.index
                // Each output character is the new key character XOR the encoded character XOR the
                // fixed companion-key terms, truncated to 16 bits by toInt().toChar().
                decoded[position] = (
                    (keyChar.code xor encodedChars[position].code).toLong() xor
                        (cipherLongKey xor 0x53f49580b6b2452fL) xor
                        (cipherIntKey.toLong() xor 0x53f49580b6b2452fL).toInt().toLong() xor
                        (cipherCharKey.code.toLong() xor 0x53f49580b6b2452fL).toInt().toChar().code.toLong()
                    ).toInt().toChar()
                state.index = position + 1
                cipherFlowStateAlt = (cipherFlowState + 11) % 128
            }
            // The result leaves through result[0] rather than as a return value; callers pass a
            // one-element array and cast the entry to String.
            val text = String(decoded)
            val next = cipherFlowStateAlt + 27
            cipherFlowState = next % 128
            if (next % 2 != 0) {
                // Integrity trap: always throws ArithmeticException
                val trap = 34 / 0
                result[0] = text
                return
            }
            result[0] = text
        }
    }

    /**
     * Returns the stored message, possibly null, after advancing the shared counters. Starting
     * from flowStateAlt 0, entry is 91, flowState becomes 91, and flowStateAlt becomes (91 + 69) %
     * 128 = 32.
     */
    @JvmName("getMessage")
    fun getMessage(): String? {
        val entry = flowStateAlt + 91
        var state = entry % 128
        flowState = state
        if (entry % 2 == 0) {
            throw NullPointerException()
        }
        val message = this.message
        state += 69
        flowStateAlt = state % 128
        return message
    }

    override fun toString(): String {
        // Concatenates the decoded prefix, the message, the decoded separator and the location.
        // Both decoded pieces are interned, and a null message appears as the text null.
        val prefixShift = 957701238 - TextUtils.lastIndexOf("", '0', 0, 0)
        val cpuTime = Process.getElapsedCpuTime()
        val prefixMask = (1 - (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1)).toChar()
        val prefixResult = arrayOfNulls<Any>(1)
        decodeString("", prefixShift, "", "\u0000\u0000\u0000\u0000", prefixMask, prefixResult)
        val prefix = (prefixResult[0] as String).intern()
        val message = this.message
        val separatorShift = -774405064 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
        val separatorMask = (ViewConfiguration.getEdgeSlop() shr 16).toChar()
        val separatorResult = arrayOfNulls<Any>(1)
        decodeString("", separatorShift, "", "\u0000\u0000\u0000\u0000", separatorMask, separatorResult)
        val text = prefix + message + (separatorResult[0] as String).intern() + location + ""
        flowState = (flowStateAlt + 113) % 128
        return text
    }

    /**
     * Combines the two field hashes in the usual 31-multiplier way, with a null message counting
     * as 0. For example, message "a" (hash 97) and location "b" (hash 98) give 97 * 31 + 98 =
     * 3105.
     */
    override fun hashCode(): Int {
        val message = this.message
        val messageHash: Int
        if (message == null) {
            flowState = (flowStateAlt + 17) % 128
            messageHash = 0
        } else {
            messageHash = message.hashCode()
        }
        val result = messageHash * 31 + location.hashCode()
        flowStateAlt = (flowState + 63) % 128
        return result
    }

    /**
     * Two instances are equal when the other object is an ErrorLocation with an equal message
     * (null equals null) and an equal location. These are the same fields hashCode combines, and
     * the counter updates never change the returned value.
     */
    override fun equals(other: Any?): Boolean {
        var state = (flowState + 29) % 128
        flowStateAlt = state
        if (this === other) {
            return true
        }
        if (other !is ErrorLocation) {
            state += 39
            flowState = state % 128
            return false
        }
        if (message == other.message) {
            return location == other.location
        }
        flowState = (flowStateAlt + 9) % 128
        return false
    }
}
