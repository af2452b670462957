package com.pelvinex.mobileEnablement.dms.security

import java.nio.ByteBuffer

// Concatenates the given arrays, each preceded by its length written into a field of lengthByteSize bytes.
class LengthPrefixedBuffer(lengthByteSize: Int, vararg totalByteArray: ByteArray) {
    private val buffer: ByteBuffer

    init {
        var size = 0
        for (b in totalByteArray) {
            size += lengthByteSize + b.size
        }
        val lengthByteBuffer = ByteBuffer.allocate(lengthByteSize)
        buffer = ByteBuffer.allocate(size)
        for (b in totalByteArray) {
            lengthByteBuffer.clear()
            lengthByteBuffer.putInt(0, b.size)
            buffer.put(lengthByteBuffer)
            buffer.put(b)
        }
    }

    fun toByteArray(): ByteArray {
        return buffer.array()
    }
}
