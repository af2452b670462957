/*
 * Holds a serializable auth record whose three values map to JSON keys through Gson annotations,
 * and whose toString puts a label produced at runtime before each value. toString calls
 * decodeString once per label. decodeString first remaps the companion's charTable through a
 * reflected method, then derives a key from seedKey through a second reflected method, and then
 * walks the chosen input backwards to build the output. Each reflected Method is resolved once and
 * kept in ReflectionCache.methodCache under a fixed integer key, so later calls skip the lookup.
 * The companion's fields are shared by every call and are set when the companion loads.
 */
package com.pelvinex.mobileEnablement.dms.model

import android.media.AudioTrack
import android.os.Process
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import com.pelvinex.mobileEnablement.displayCard.cipher.CipherState
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import java.io.Serializable
import java.lang.reflect.Method

/**
 * Being a data class, its generated equals, hashCode and copy use all three constructor fields,
 * while toString is replaced below.
 */
data class SubjectAuthName(
    @SerializedName("auth_name")
    val authName: String,
    @SerializedName("auth_name_type")
    val authNameType: String,
    @SerializedName("auth_token")
    val authToken: String
): Serializable {

    // The field labels are stored encoded and decoded on each call.
    override fun toString(): String {
        // Each label comes back through a one-element array that decodeString fills at index zero.
        val nameLabel = arrayOfNulls<Any>(1)
        // The offset is 127 plus the high 16 bits of the tap timeout, so any timeout below 65536
        // gives exactly 127.
        decodeString((ViewConfiguration.getTapTimeout() shr 16) + 127, null, null, "", nameLabel)
        val minVolume = AudioTrack.getMinVolume()
        val typeLabel = arrayOfNulls<Any>(1)
        // The offset is 127 minus the sign of the minimum volume: 126 when positive, 127 when
        // zero, 128 when negative.
        decodeString(127 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1), null, null, "", typeLabel)
        val tokenLabel = arrayOfNulls<Any>(1)
        decodeString((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 127, null, null, "", tokenLabel)
        // Labels and values alternate: the first label, then authName, the second label, then
        // authNameType, and the third label, then authToken.
        return (nameLabel[0] as String).intern() + authName +
            (typeLabel[0] as String).intern() + authNameType +
            (tokenLabel[0] as String).intern() + authToken + ""
    }

    companion object {
        /**
         * Byte source that decodeTable adds up; assigned by initEncodedBytes from the companion's
         * init block.
         */
        private var encodedBytes : ByteArray? = null
        private var tableLength : Int = 0

        /**
         * When true, decodeString reads its input from the bytes of the encoded string, and
         * fallbackEnabled is not consulted.
         */
        private var decryptEnabled : Boolean = true
        /**
         * Only read when decryptEnabled is false: false selects the int-array path, true the
         * char-array path.
         */
        private var fallbackEnabled : Boolean = true
        /**
         * Passed to the reflected key method to produce decKey on every decodeString call.
         */
        private var seedKey : Int = -818025338
        /**
         * Starts empty, so the remap loop in decodeString runs zero times and table stays an empty
         * array.
         */
        private var charTable : CharArray? = CharArray(0)

        init {
            // Runs on first use of the companion, before any decodeString call can read
            // encodedBytes.
            initEncodedBytes()
        }

        private inline fun initEncodedBytes() {
            encodedBytes = byteArrayOf()
            tableLength = 18
        }

        // Builds a reflection member name from the encoded byte table.
        private inline fun decodeTable(startIdx: Byte, offset: Int, length: Byte, out: Array<Any?>) {
            // Each output byte is a running sum that starts at 109 minus length and adds
            // successive entries of encodedBytes.
            var currentByte = 109 - length
            val bytes = encodedBytes
            // The buffer holds startIdx*3+1 bytes. Every call here passes startIdx 0, so the
            // result is one byte equal to 109 minus length, and no entry of encodedBytes is read.
            val lastIndex = startIdx * 3
            var index = 4 - offset * 2
            val buffer = ByteArray(lastIndex + 1)
            var bufferIndex = 0
            if (bytes == null) {
                // A null byte table moves the start: currentByte gains index, and index steps
                // forward by one.
                currentByte += index
                index++
            }
            while (true) {
                buffer[bufferIndex] = currentByte.toByte()
                // The loop stops right after writing index lastIndex, so it writes lastIndex+1
                // bytes.
                if (bufferIndex == lastIndex) {
                    // ISO-8859-1 turns each byte into the char with the same value.
                    out[0] = String(buffer, Charsets.ISO_8859_1)
                    return
                }
                bufferIndex++
                currentByte += bytes!![index]
                index++
            }
        }

        // Decodes a string from bytes, chars or ints (depending on the flags) using a key-shifted char table.
        private fun decodeString(offset: Int, text: String?, codes: IntArray?, encoded: String?, out: Array<Any?>) {
            // Only the input belonging to the chosen path is dereferenced, so the other two may be
            // null.
            val bytes = encoded?.toByteArray(Charsets.ISO_8859_1)
            val chars = text?.toCharArray()
            // state carries the loop index and length, and the reflected advance method receives
            // it as both arguments.
            val state = CipherState()

            var table = charTable
            if (table != null) {
                val length = table.size
                val mappedTable = CharArray(length)
                var position = 0
                // Each char of charTable goes through the reflected single-int method and is
                // stored at the same position, giving a table of the same length.
                while (position < length) {
                    val source = table[position]
                    val mappedChar: Char
                    try {
                        val cache = ReflectionCache.methodCache
                        // On a cache miss, the class is loaded, the method name is built by
                        // decodeTable, and the method is resolved with one int parameter and
                        // stored.
                        var method = cache[1206387600]
                        if (method == null) {
                            val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
                            val clazz = ReflectionCache.loadClass(
                                1271 - ExpandableListView.getPackedPositionChild(0L),
                                (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1).toChar(),
                                47 - TextUtils.indexOf("", "", 0)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeTable(0, 0, encodedBytes!!.size.toByte(), name)
                            method = clazz.getMethod(name[0] as String, Int::class.java)
                            cache.put(1206387600, method)
                        }
                        mappedChar = (method as Method).invoke(null, source.code) as Char
                    } catch (e: Throwable) {
                        // invoke wraps exceptions thrown by the target, so the cause is rethrown
                        // when present; otherwise the caught throwable itself is rethrown.
                        throw e.cause ?: e
                    }
                    mappedTable[position] = mappedChar
                    position++
                }
                table = mappedTable
            }

            val decKey: Int
            try {
                val cache = ReflectionCache.methodCache
                var method = cache[1313072508]
                if (method == null) {
                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                    val clazz = ReflectionCache.loadClass(
                        441 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1),
                        (2026 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(),
                        (Process.getThreadPriority(0) + 20 shr 6) + 54
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeTable(0, 0, 3, name)
                    method = clazz.getMethod(name[0] as String, Int::class.java)
                    cache.put(1313072508, method)
                }
                // decKey is subtracted from every output char in all three paths below.
                decKey = (method as Method).invoke(null, seedKey) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }

            if (decryptEnabled) {
                state.length = bytes!!.size
                val chars2 = CharArray(state.length)
                state.index = 0
                while (state.index < state.length) {
                    val index = state.index
                    // The output is reversed relative to the input: output position i uses
                    // bytes[length-1-i] plus offset as the table index. With three bytes, output 0
                    // comes from bytes[2].
                    chars2[index] = (table!![bytes[state.length - 1 - index] + offset].code - decKey).toChar()
                    // advances the state index
                    try {
                        // Nothing else in this loop raises state.index, so the loop ends only
                        // because the reflected method advances it.
                        val cache = ReflectionCache.methodCache
                        var method = cache[1390514453]
                        if (method == null) {
                            val clazz = ReflectionCache.loadClass(
                                1548 - (ViewConfiguration.getJumpTapTimeout() shr 16),
                                ((ViewConfiguration.getPressedStateDuration() shr 16) + 1898).toChar(),
                                (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 46
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeTable(0, 0, 0, name)
                            method = clazz.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache.put(1390514453, method)
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                out[0] = String(chars2)
                return
            }

            // Int path: each code has offset subtracted rather than added, and state.index is
            // advanced directly without reflection.
            if (!fallbackEnabled) {
                state.length = codes!!.size
                val chars2 = CharArray(state.length)
                state.index = 0
                while (state.index < state.length) {
                    val index = state.index
                    // For example, with offset 127, a code of 130 selects table[3].
                    chars2[index] = (table!![codes[state.length - 1 - index] - offset].code - decKey).toChar()
                    state.index = index + 1
                }
                out[0] = String(chars2)
                return
            }

            // Char path: each char's code minus offset is the table index, again read from last to
            // first.
            state.length = chars!!.size
            val chars2 = CharArray(state.length)
            state.index = 0
            while (state.index < state.length) {
                val index = state.index
                chars2[index] = (table!![chars[state.length - 1 - index].code - offset].code - decKey).toChar()
                // advances the state index
                try {
                    val cache = ReflectionCache.methodCache
                    // This shares cache key 1390514453 with the byte path, so whichever path
                    // resolves the method first fixes it for both.
                    var method = cache[1390514453]
                    if (method == null) {
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        val clazz = ReflectionCache.loadClass(
                            1547 - TextUtils.lastIndexOf("", '0'),
                            (1898 - (ViewConfiguration.getJumpTapTimeout() shr 16)).toChar(),
                            (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) + 45
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeTable(0, 0, 0, name)
                        method = clazz.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache.put(1390514453, method)
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            out[0] = String(chars2)
        }
    }
}
