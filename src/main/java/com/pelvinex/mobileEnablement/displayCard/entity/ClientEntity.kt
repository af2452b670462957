package com.pelvinex.mobileEnablement.displayCard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.pelvinex.mobileEnablement.displayCard.common.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.util.CharCipher
import java.lang.reflect.Method

/**
 * This class represents the Client database entity.
 */
@Entity(tableName = "Client")
class ClientEntity(
    @field:PrimaryKey(autoGenerate = true)
    private var clientId:Long,
    @field:ColumnInfo(name = "data")
    private var `data`:String,
    @field:ColumnInfo(name = "data_hashcode")
    private var dataHashcode:Int,
    @field:ColumnInfo(name = "size")
    private var size:Int
) {

    /**
     * Get the Client Id.
     *
     * @return the clientId.
     */
    fun getClientId(): Long {
        return clientId
    }

    /**
     * Get the Client Data.
     *
     * @return the data.
     */
    fun getData(): String {
        return `data`
    }

    /**
     * Get the Client Data hashcode.
     *
     * @return the data hashcode.
     */
    fun getDataHashcode(): Int {
        return dataHashcode
    }

    /**
     * Get the Size of data.
     *
     * @return the size.
     */
    fun getSize(): Int {
        return size
    }
    /**
     * The is check admits only ClientEntity here because the class is final; fields are compared
     * in declaration order and the first mismatch returns false.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClientEntity) return false
        if (clientId != other.clientId) return false
        if (`data` != other.`data`) return false
        if (dataHashcode != other.dataHashcode) return false
        if (size != other.size) return false
        return true
    }

    override fun hashCode(): Int {

        // Folds the same four fields that equals compares with the multiply-by-31 step, so equal
        // entities get equal hash codes; e.g. clientId 1, data hash 5, dataHashcode 7 and size 3
        // give ((1*31+5)*31+7)*31+3 = 34816.
        var result = clientId.hashCode()
        result = 31*result + `data`.hashCode()
        result = 31*result + dataHashcode.hashCode()
        result = 31*result + size.hashCode()
        return result

        }
    override fun toString(): String {
        // Each label comes from a fresh decrypt call, so every toString call repeats the full
        // reflective decoding; intern() lets identical label results share one String instance.
        return decrypt("", 1).intern() + clientId + decrypt("", 1).intern() + `data` + decrypt("", 1).intern() + dataHashcode + decrypt("", 1).intern() + size + ""
    }

    companion object {
        private val nameBytes = byteArrayOf()
        /**
         * stringKey is XORed into the key handed to CharCipher.transform and is also passed
         * unchanged as the third argument of the per-character method.
         */
        private val stringKey = -2764329870597241876L

        /**
         * Decodes an obfuscated string literal.
         */
        private fun decrypt(encrypted: String?, seed: Int): String {
            // A null encrypted value yields null chars, which are handed to CharCipher.transform
            // as they are.
            val chars = encrypted?.toCharArray()
            val cipher = CharCipher()
            val decoded = CharCipher.transform(stringKey xor 0x8c7c22df53ece73L, chars, seed)
            // Positions 0 to 3 of decoded act as a repeating key and are never rewritten, since
            // decoding starts at position 4.
            cipher.index = 4
            while (cipher.index < decoded.size) {
                val current = cipher.index
                cipher.outputIndex = current - 4
                // For example, position 6 is XORed with position 2 and paired with output index 2
                // before the reflected call turns it into the final character.
                val mixed = (decoded[current].code xor decoded[current % 4].code).toLong()
                val outputIndex = cipher.outputIndex.toLong()
                val cache = ReflectionCache.methodCache
                val charValue: Char = try {
                    // On a cache miss the class is loaded and a static method taking three longs
                    // is resolved, then stored under the same key so later characters skip the
                    // lookup.
                    var method = cache[-1159755874]
                    if (method == null) {
                        val target = ReflectionCache.loadClass(495, '\u0000', 53) as Class<*>
                        method = target.getMethod(
                            methodName(0, 0, 0),
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType
                        )
                        cache[-1159755874] = method
                    }
                    (method as Method).invoke(null, mixed, outputIndex, stringKey) as Char
                } catch (e: Throwable) {
                    // Reflective invoke wraps the target's exception, so its cause is rethrown to
                    // surface the original error; a failure without a cause is rethrown unchanged.
                    throw e.cause ?: e
                }
                decoded[current] = charValue
                try {
                    // Nothing else in this loop changes cipher.index, so the loop can end only
                    // through this call, which receives the cipher as both arguments.
                    var method = cache[-320835046]
                    if (method == null) {
                        val target = ReflectionCache.loadClass(2016, '\u0000', 48) as Class<*>
                        method = target.getMethod(methodName(0, 1, 0), Any::class.java, Any::class.java)
                        cache[-320835046] = method
                    }
                    (method as Method).invoke(null, cipher, cipher)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Drops the four key characters; decoded must hold at least four, otherwise the
            // negative length makes this constructor throw.
            return String(decoded, 4, decoded.size - 4)
        }

        /**
         * Builds the name of a cipher method from [nameBytes].
         */
        private fun methodName(first: Short, second: Short, third: Int): String {
            val source = nameBytes
            // last is the index of the final byte, so the result has first*3+1 characters; with
            // first 0 a single byte is written and nameBytes is never read.
            val last = first * 3
            var value = 119 - second
            var index = third * 4 + 4
            val out = ByteArray(last + 1)
            var position = 0
            while (true) {
                out[position] = value.toByte()
                if (position == last) {
                    // Bytes are widened as unsigned with and 0xff, so values 128 to 255 become
                    // matching chars instead of negative codes.
                    return String(CharArray(out.size) { (out[it].toInt() and 0xff).toChar() })
                }
                // Each following byte is the previous value minus the next entry of nameBytes,
                // read from index third*4+4 onward.
                position++
                val next = source[index]
                index++
                value = -next + value
            }
        }
    }
}
