package com.pelvinex.mobileEnablement.displayCard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.pelvinex.mobileEnablement.displayCard.common.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.util.CharCipher
import java.lang.reflect.Method

/**
 * This class represents the events database entity.
 */
@Entity(tableName = "Event")
class EventEntity(
    @field:PrimaryKey(autoGenerate = true)
    private var eventId:Long,
    @field:ColumnInfo(name = "data")
    private var `data`:String,
    @field:ColumnInfo(name = "status")
    private var status:String,
    @field:ColumnInfo(name = "created_time")
    private var createdTime:Long,
    @field:ColumnInfo(name = "size")
    private var size:Int,
    @field:ColumnInfo(name = "client_entity_id")
    private var clientEntityId:Long
) {

    /**
     * Gets the Event Id.
     *
     * @return the Event Id.
     */
    fun getEventId(): Long {
        return eventId
    }

    /**
     * Gets the data.
     *
     * @return the data.
     */
    fun getData(): String {
        return `data`
    }

    /**
     * Gets the Event processing status.
     *
     * @return Status: The event processing status.
     */
    fun getStatus(): String {
        return status
    }

    /**
     * Sets the Event processing status.
     *
     * @param status : The Event processing status.
     */
    fun setStatus(status: String) {
        // Because status takes part in equals and hashCode, calling this changes the entity's hash
        // code, so an instance held in a hash-based collection should not have its status changed
        // there.
        this.status = status
    }

    /**
     * Get the Event created Time
     *
     * @return the Event created Time.
     */
    fun getCreatedTime(): Long {
        return createdTime
    }

    /**
     * Get the Event size
     *
     * @return the Event size.
     */
    fun getSize(): Int {
        return size
    }

    /**
     * Get the client entity id
     *
     * @return the Client entity id.
     */
    fun getClientEntityId(): Long {
        return clientEntityId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rejects null and every other type, so the cast below cannot fail.
        if (javaClass != other?.javaClass) return false
        other as EventEntity
        if (eventId != other.eventId) return false
        if (`data` != other.`data`) return false
        if (status != other.status) return false
        if (createdTime != other.createdTime) return false
        if (size != other.size) return false
        if (clientEntityId != other.clientEntityId) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines all six columns with the multiply-by-31 step; e.g. eventId 1, data hash 2,
        // status hash 3, createdTime 4, size 5 and clientEntityId 6 give
        // ((((1*31+2)*31+3)*31+4)*31+5)*31+6 = 30569571.
        var result = eventId.hashCode()
        result = 31 * result + `data`.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + createdTime.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + clientEntityId.hashCode()
        return result
    }
        override fun toString() : String {
        // Six labels are produced by six separate decrypt calls on every toString call, each one
        // running the whole reflective per-character loop before being interned.
        return decrypt("", 1).intern() + eventId + decrypt("", 1).intern() + `data` + decrypt("", 1).intern() + status + decrypt("", 1).intern() + createdTime + decrypt("", 1).intern() + size + decrypt("", 1).intern() + clientEntityId + ""
    }

    companion object {
        private val nameBytes = byteArrayOf()
        /**
         * Used twice: XORed with a constant to form the CharCipher.transform key, and passed as-is
         * to the per-character method.
         */
        private val stringKey = 3177537352718325492L

        /**
         * Decodes an obfuscated string literal.
         */
        private fun decrypt(encrypted: String?, seed: Int): String {
            val chars = encrypted?.toCharArray()
            val cipher = CharCipher()
            val decoded = CharCipher.transform(stringKey xor 0x8c7c22df53ece73L, chars, seed)
            // The first four decoded characters serve as a key cycled by current % 4; decoding
            // writes only from position 4 on.
            cipher.index = 4
            while (cipher.index < decoded.size) {
                val current = cipher.index
                cipher.outputIndex = current - 4
                // For position 9 the character is XORed with position 1, and output index 5 goes
                // along to the reflected call.
                val mixed = (decoded[current].code xor decoded[current % 4].code).toLong()
                val outputIndex = cipher.outputIndex.toLong()
                val cache = ReflectionCache.methodCache
                val charValue: Char = try {
                    // The cache keys here equal those in ClientEntity, so whichever entity
                    // resolves a method first stores it under that key in
                    // ReflectionCache.methodCache.
                    var method = cache[-1159755874]
                    if (method == null) {
                        val target = ReflectionCache.loadClass(495, '\u0000', 53) as Class<*>
                        method = target.getMethod(
                            methodName(0, 0, 1),
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType
                        )
                        cache[-1159755874] = method
                    }
                    (method as Method).invoke(null, mixed, outputIndex, stringKey) as Char
                } catch (e: Throwable) {
                    // The cause of the wrapping exception is rethrown so callers see the invoked
                    // method's own error rather than the reflection wrapper.
                    throw e.cause ?: e
                }
                decoded[current] = charValue
                try {
                    // The loop's exit depends on this call, because no statement here advances
                    // cipher.index.
                    var method = cache[-320835046]
                    if (method == null) {
                        val target = ReflectionCache.loadClass(2016, '\u0000', 48) as Class<*>
                        method = target.getMethod(methodName(0, 0, 0), Any::class.java, Any::class.java)
                        cache[-320835046] = method
                    }
                    (method as Method).invoke(null, cipher, cipher)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Returns everything after the four key characters; fewer than four decoded characters
            // would give a negative length and an exception.
            return String(decoded, 4, decoded.size - 4)
        }

        /**
         * Builds the name of a cipher method from [nameBytes].
         */
        private fun methodName(first: Byte, second: Byte, third: Short): String {
            // value starts at third+118 and index at second*3+4; out holds 1-first*4 bytes with
            // last as its final index, so first 0 gives one byte and nameBytes is not read.
            var value = third + 118
            var index = second * 3 + 4
            val scaled = first * 4
            val source = nameBytes
            val out = ByteArray(1 - scaled)
            val last = 0 - scaled
            var position = 0
            while (true) {
                out[position] = value.toByte()
                if (position == last) {
                    // and 0xff keeps each byte unsigned when it becomes a char.
                    return String(CharArray(out.size) { (out[it].toInt() and 0xff).toChar() })
                }
                // Each later byte subtracts the next nameBytes entry from the running value.
                position++
                value += -source[index]
                index++
            }
        }
    }

}
