/*
 * Models one agreement party's key as three optional string attributes and a required Jwk. Gson
 * maps the attributes to short JSON names, and the class is Serializable. toString and the three
 * companion constants get their label text from the private decrypt routine. decrypt derives round
 * keys from cipherKeys through a reflected per-element transform and runs each pair of ints
 * through a sixteen-round Feistel-style loop. Reflected methods are cached in
 * ReflectionCache.methodCache and named by decodeName from nameTable; stateLow and stateHigh are
 * shared companion counters updated with no locking.
 */
package com.pelvinex.mobileEnablement.dms.model

import android.graphics.Color
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import com.google.gson.annotations.SerializedName
import com.pelvinex.mobileEnablement.displayCard.reflect.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.cipher.BlockCipher

import java.io.Serializable
import java.lang.reflect.Method

/**
 * The generated equals, hashCode and copy use all four properties; only jwk must be supplied, and
 * it is serialized under its own property name.
 */
data class AgreementPartyKey(
    @SerializedName("agr_key_knd")
    val agreementKeyKnd: String? = null,
    @SerializedName("kid_knd")
    val keyIdKnd: String? = null,
    @SerializedName("key_fun")
    val keyFun: String? = null,
    val jwk: Jwk
) : Serializable {

    /**
     * A null attribute appears as the text "null" in the result, because string concatenation
     * turns null into "null".
     */
    override fun toString(): String {
        // complexToFraction(0, 0f, 0f) yields 0.0, so the sign term is 0 and the length passed to
        // decrypt is 34.
        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        val prefix = decrypt(
            intArrayOf(),
            34 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)
        ).intern()
        val keyIdLabel = decrypt(intArrayOf(), 11 - Color.argb(0, 0, 0, 0)).intern()
        // The shift by 8 leaves 0 while the scroll bar size is under 256, so the length is then 9.
        val keyFunLabel = decrypt(intArrayOf(), 9 - (ViewConfiguration.getScrollBarSize() shr 8)).intern()
        val jwkLabel = decrypt(intArrayOf(), View.MeasureSpec.getMode(0) + 6).intern()
        return prefix + agreementKeyKnd + keyIdLabel + keyIdKnd + keyFunLabel + keyFun + jwkLabel + jwk + ")"
    }

    companion object {

        @JvmField
        val nameSeed: Int = 18

        /**
         * Supplies the per-byte deltas that decodeName adds after the first byte of a name.
         */
        private val nameTable: ByteArray? = byteArrayOf()

        private var stateLow = 0

        private var stateHigh = 1

        /**
         * Raw key words that decrypt transforms before use. Any call with data needs at least 18
         * entries, because the rounds read indices 0 to 17.
         */
        private var cipherKeys: IntArray? = intArrayOf()

        @JvmField
        val KEY_ID_KIND_REFID: String =
            decrypt(intArrayOf(), (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 5).intern()

        @JvmField
        val KEY_KIND_EPHEMERAL: String = run {
            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
            decrypt(
                intArrayOf(),
                10 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)
            ).intern()
        }

        @JvmField
        val KEY_KIND_STATIC: String =
            decrypt(intArrayOf(), 6 - TextUtils.getOffsetBefore("", 0)).intern()

        // Deciphers a packed string block by block with the reflected round helpers.
        private fun decrypt(data: IntArray, length: Int): String {
            val block = BlockCipher()
            val chunk = CharArray(4)
            // Each int yields two chars, so two ints fill four output slots.
            val output = CharArray(data.size * 2)

            var keys = cipherKeys
            if (keys != null) {
                val step = stateLow + 65
                stateHigh = step % 128
                val decoded = IntArray(keys.size)
                // On an even step the first slot is skipped and stays zero.
                var index = if (step % 2 == 0) 1 else 0
                while (index < keys.size) {
                    val value = keys[index]
                    decoded[index] = try {
                        // The cached Method is looked up by an int key. On a miss, the owning
                        // class is loaded, the static int method is resolved, and the result is
                        // stored for later calls.
                        var unmask = ReflectionCache.methodCache[838880005]
                        if (unmask == null) {
                            val owner = ReflectionCache.loadClass(
                                View.MeasureSpec.getSize(0) + 1780,
                                (-1 - TextUtils.lastIndexOf("", '0', 0)).toChar(),
                                View.MeasureSpec.getSize(0) + 48
                            ) as Class<*>
                            unmask = owner.getMethod(decodeName(0, 0, 1), Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache[838880005] = unmask
                        }
                        (unmask as Method).invoke(null, value) as Int
                    } catch (e: Throwable) {
                        // Reflection wraps a thrown exception in InvocationTargetException, so its
                        // cause is rethrown to surface the method's own exception.
                        throw e.cause ?: e
                    }
                    index++
                }
                keys = decoded
            }
            // decoded has the same size as cipherKeys, so keyCount is simply the number of key
            // words.
            val keyCount = keys!!.size
            val roundKeys = IntArray(keyCount)

            var sourceKeys = cipherKeys
            if (sourceKeys != null) {
                stateLow = (stateHigh + 43) % 128
                val decoded = IntArray(sourceKeys.size)
                stateHigh = (stateLow + 71) % 128
                // Every element is transformed here and copied into roundKeys, unlike the first
                // pass, which can skip slot 0.
                for (index in decoded.indices) {
                    val value = sourceKeys[index]
                    decoded[index] = try {
                        var unmask = ReflectionCache.methodCache[838880005]
                        if (unmask == null) {
                            val owner = ReflectionCache.loadClass(
                                MotionEvent.axisFromString("") + 1781,
                                (-1 - TextUtils.lastIndexOf("", '0', 0)).toChar(),
                                KeyEvent.getModifierMetaStateMask().toByte() + 49
                            ) as Class<*>
                            unmask = owner.getMethod(decodeName(0, 0, 1), Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache[838880005] = unmask
                        }
                        (unmask as Method).invoke(null, value) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                sourceKeys = decoded
            }
            System.arraycopy(sourceKeys, 0, roundKeys, 0, keyCount)

            block.index = 0
            while (block.index < data.size) {
                stateHigh = (stateLow + 103) % 128
                val position = block.index
                val first = data[position]
                val second = data[position + 1]
                // Each int is split into a high and a low 16-bit char, then rebuilt. For example,
                // 0x00120034 gives codes 0x12 and 0x34 and is rebuilt as 0x00120034.
                chunk[0] = (first shr 16).toChar()
                chunk[1] = first.toChar()
                chunk[2] = (second shr 16).toChar()
                chunk[3] = second.toChar()
                block.left = (chunk[0].code shl 16) + chunk[1].code
                block.right = (chunk[2].code shl 16) + chunk[3].code
                BlockCipher.reverseKeys(roundKeys)
                // Each round XORs left with one key, mixes it with right through the reflected
                // method, then swaps the halves. Rounds use keys 0 to 15, leaving 16 and 17 for
                // the final step.
                for (round in 0 until 16) {
                    stateLow = (stateHigh + 29) % 128
                    block.left = block.left xor roundKeys[round]
                    val mixed = BlockCipher.feistel(block.left)
                    val next = try {
                        var mix = ReflectionCache.methodCache[35675064]
                        if (mix == null) {
                            val uptime = SystemClock.elapsedRealtime()
                            val owner = ReflectionCache.loadClass(
                                1549 - (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1),
                                (Color.blue(0) + 1898).toChar(),
                                45 - TextUtils.indexOf("", '0', 0, 0)
                            ) as Class<*>
                            mix = owner.getMethod(
                                decodeName(0, 0, 0),
                                Any::class.java,
                                Int::class.javaPrimitiveType,
                                Any::class.java,
                                Any::class.java
                            )
                            ReflectionCache.methodCache[35675064] = mix
                        }
                        (mix as Method).invoke(null, block, mixed, block, block) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block.left = block.right
                    block.right = next
                    stateLow = (stateHigh + 27) % 128
                }
                val left = block.left
                val right = block.right
                // The last swap is undone here, and the remaining two keys are XORed in.
                val newRight = left xor roundKeys[16]
                block.right = newRight
                val newLeft = right xor roundKeys[17]
                block.left = newLeft
                // ushr and shr give the same char here, since toChar keeps only the low 16 bits.
                chunk[0] = (newLeft ushr 16).toChar()
                chunk[1] = newLeft.toChar()
                chunk[2] = (newRight ushr 16).toChar()
                chunk[3] = newRight.toChar()
                BlockCipher.reverseKeys(roundKeys)
                // The offset is block.index * 2 because output holds two chars per int. For
                // example, index 2 writes slots 4 to 7.
                val offset = block.index * 2
                output[offset] = chunk[0]
                output[offset + 1] = chunk[1]
                output[offset + 2] = chunk[2]
                output[offset + 3] = chunk[3]
                try {
                    var advance = ReflectionCache.methodCache[1973532041]
                    if (advance == null) {
                        advance = (ReflectionCache.loadClass(
                            Process.getGidForName("") + 2252,
                            (-1 - KeyEvent.getModifierMetaStateMask().toByte()).toChar(),
                            46 - View.resolveSize(0, 0)
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        ReflectionCache.methodCache[1973532041] = advance
                    }
                    (advance as Method).invoke(null, block, block)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // length must not exceed output.size, or the String constructor throws.
            return String(output, 0, length)
        }

        // Rebuilds a reflected method name from the name table.
        private fun decodeName(shift: Int, offset: Int, seed: Int): String {
            // position is incremented before each table read, so the first read uses index 4 -
            // offset * 2.
            var position = 3 - offset * 2
            val length = 1 - shift * 3
            val table = nameTable
            var value = seed * 3 + 117
            val bytes = ByteArray(length)
            // A null table only works for one-byte names, because table!! is reached only when a
            // second byte is needed.
            if (table == null) {
                value += length
            }
            var index = 0
            while (true) {
                position++
                bytes[index] = value.toByte()
                // With shift 0 the name is one byte long, so the method returns before nameTable
                // is read.
                if (++index == length) {
                    // The constructor with hibyte 0 maps each byte to a char from 0 to 255.
                    return java.lang.String(bytes, 0).toString()
                }
                value += table!![position]
            }
        }
    }
}
