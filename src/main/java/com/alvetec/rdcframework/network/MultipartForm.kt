package com.alvetec.rdcframework.network

import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Writes a multipart/form-data request body (RFC 7578): text fields and files, each part
 * opened by the boundary, the body closed by finish().
 */
class MultipartForm(private val out: OutputStream, private val boundary: String) {

    private fun write(text: String) = out.write(text.toByteArray(Charsets.UTF_8))

    fun addField(name: String, value: String) {
        write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
    }

    fun addField(name: String, value: Long) = addField(name, value.toString())

    fun addEnumField(name: String, value: Short) = addField(name, value.toString())

    fun addFile(name: String, mimeType: String, fileName: String, data: ByteArray) {
        write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\nContent-Type: $mimeType\r\n\r\n")
        out.write(data)
        write("\r\n")
    }

    fun finish() {
        write("--$boundary--\r\n")
        out.flush()
    }

    fun close() = out.close()

    companion object {
        fun createBoundary(): String = "----RDCFormBoundary" + UUID.randomUUID().toString().replace("-", "")

        fun contentType(boundary: String): String = "multipart/form-data; boundary=$boundary"

        /** A POST connection that sends a body and reads the reply, uncached. */
        fun openConnection(url: URL): HttpURLConnection {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            return connection
        }
    }
}
