package com.alvetec.rdcframework.network

import android.util.Log
import com.alvetec.rdcframework.model.DepositModel
import java.io.InputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Scanner
import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory
import org.json.JSONObject
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.XMLReader
import org.xml.sax.helpers.DefaultHandler

/**
 * Network operation which requests the report of a deposit for its status.
 * Notifies the shared NetworkQueue when it starts and finishes.
 */
class DepositReportOperation internal constructor(
    private val depositId: Long,
    private val depositStatus: String,
    private val callback: NetworkQueue.NetworkQueueCallbackWithResults?
) : Runnable {

    /**
     * Reference to the model class.
     */
    private val depositModel = DepositModel.getInstance()

    /**
     * Every instance must be run, because the matching onOperationFinished is only signalled from
     * the finally block in run.
     */
    init {
        // Notify of new operation
        NetworkQueue.getOrCreate().onOperationStarted()
    }

    override fun run() {
        var openedConnection: HttpURLConnection? = null
        try {
            // Sanity
            val account = depositModel.getSelectedAccountLiveData().value
            if (account == null) {
                callback?.onError(Exception("Invalid state"))
                return
            } else if (!account.isValid()) {
                callback?.onError(Exception("Invalid state"))
                return
            }
            // Generate a boundary for the multipart form data request header values.
            val boundary = MultipartForm.createBoundary()

            // Ensure this is a supported deposit status type
            val endpointResourceIdentifier: String? = when (depositStatus) {
                "Accepted" -> depositModel.getEndpointUrl("RDC_SETTING_URL_HISTORY_REPORT")
                "Held for Review" -> depositModel.getEndpointUrl("RDC_SETTING_URL_REVIEW_REPORT")
                "Deleted" -> depositModel.getEndpointUrl("RDC_SETTING_URL_DELETED_DEPOSIT_REPORT")
                else -> null
            }

            // Unknown status type has nothing to report
            if (endpointResourceIdentifier == null) {
                // An unrecognised status ends the run silently: no callback fires, though the
                // queue is still notified.
                return
            }

            // The two values are joined with a single slash, so "a" and "b" give "a/b".
            val url = URL(String.format("%s/%s", depositModel.getServerUrl(), endpointResourceIdentifier))
            var connection = MultipartForm.openConnection(url)
            openedConnection = connection

            // We have to set the Content-Type header to notify the server that this is a multipart form data request.
            // Prepare the output method of the connection and create a multipart form instance.
            connection.setRequestProperty("Content-Type", MultipartForm.contentType(boundary))

            // Connect to the remote to send the request.
            connection.connect()

            // Handle certificate pinning verification before getting response stream
            val networkQueue = NetworkQueue.getOrCreate()
            // The cast throws for a non-HTTPS URL; that exception is reported through onError by
            // the catch below.
            if (!networkQueue.verifyCertificatePin(connection as HttpsURLConnection)) {
                callback?.onError(Exception("Certificate pinning error"))
                return
            }

            // Content-Type must be set before this call, since obtaining the output stream
            // connects and request headers can no longer change afterwards.
            var outstream = connection.outputStream
            val form = MultipartForm(outstream, boundary)

            // Build the multipart form.
            form.addField("requestor", account.requestor)
            form.addField("session", account.session)
            form.addField("timestamp", account.timestamp.toString())
            form.addField("routing", account.routing)

            form.addField("member", account.member)
            form.addField("account", account.account)
            form.addField("MAC", account.mac)
            form.addField("mode", if (depositModel.isTestMode()) "test" else "prod")

            // Add the deposit identifier.
            form.addField("deposit_id", depositId)

            // Ensure we write all the data to the output stream.
            form.finish()

            // Debug logging
            if (depositModel.isDebugLogging()) {
                Log.d("RDCFramework", String.format("DepositReportOperation: post %s", connection.url.toString()))
            }

            // Parse server response
            val parser = ReportParser()
            // parse catches its own exceptions; a malformed response sets error.
            parser.parse(connection.inputStream)
            connection.inputStream.close()

            // Send callback response based on results
            val error = parser.error
            // A server Error element takes precedence over any URL that was also returned.
            if (error != null) {
                callback?.onError(Exception(error))
            } else {
                // Build results JSONObject
                val json = JSONObject()
                json.put("URL", parser.url.toString())
                callback?.onSuccess(json)
            }
        } catch(ex: Exception) {
            // Any failure (I/O, cast, URL format) reaches the callback here, and the finally block
            // still balances the queue count.
            ex.printStackTrace()
            callback?.onError(ex)
        } finally {
            openedConnection?.disconnect()
            // Notify operation is complete
            NetworkQueue.getOrCreate().onOperationFinished()
        }
    }

    /**
     * SAX based parser for the report response.
     */
    class ReportParser : DefaultHandler() {

        /**
         * XML parsing stuff
         */
        private var currentElement: String? = null
        private var textBuffer: StringBuilder? = null
        private lateinit var xmlReader: XMLReader

        /**
         * Reference to the Deposit model.
         */
        private lateinit var depositModel: DepositModel

        /**
         * The report URL from the host.
         */
        var url: URL? = null
            private set

        /**
         * Set if there was a server side error.
         */
        var error: String? = null
            private set

        /**
         * A failure here is only printed; xmlReader then stays uninitialised, and parse fails on
         * first use inside its own catch.
         */
        init {
            try {
                // Cache a reference to the deposit model.
                depositModel = DepositModel.getInstance()

                // Reset the error message.
                error = null

                // Initialize XML parsing stuff.
                xmlReader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
                xmlReader.contentHandler = this
                // The buffer is reused for every element, and 8192 is only its starting capacity.
                textBuffer = StringBuilder(8192)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Parse incoming deposit response data.
         */
        fun parse (input: InputStream) {
            try {
                // The debug path holds the whole body in memory so it can be both parsed and
                // logged.
                if (depositModel.isDebugLogging()) {
                    // Scan the string data from the input stream.
                    val s = Scanner(input, "UTF-8").useDelimiter("\\A")
                    // The "\A" delimiter makes the first token the entire stream, and an empty
                    // body gives "".
                    val sb = StringBuilder(if (s.hasNext()) s.next() else "")
                    input.close()

                    // Parse into XML
                    xmlReader.parse(InputSource(StringReader(sb.toString())))
                    // This is logged only after a successful parse, so a body that fails to parse
                    // is not logged here.
                    Log.d("RDCFramework", sb.toString())
                }
                else {
                    // Parse into XML
                    xmlReader.parse(InputSource(input))
                }
            } catch (ex: Exception) {
                println(ex.message)
                error = ex.message ?: "Invalid response"
            }
        }

        override fun startDocument() {
            currentElement = null
            textBuffer?.setLength(0)
        }

        override fun endDocument() {}

        override fun startElement(namespaceURI: String, localName: String, qName: String, atts: Attributes) {
            // Set the current element.
            currentElement = localName

            // Reset the text buffer.
            textBuffer?.setLength(0)
        }

        /**
         * SAX may deliver one element's text in several chunks, which is why it is accumulated
         * rather than assigned.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            // Ignore characters if there is no current element.
            if (currentElement == null) {
                return
            }

            // The defined fields are all string type.
            // Build up the string value and add it once
            // the closing node is found.
            textBuffer?.append(ch, start, length)
        }

        override fun endElement(namespaceURI: String, localName: String, qName: String) {
            try {
                // Handle each use case.
                if (localName.equals("URL", ignoreCase = true)) {
                    // Bad URL text throws here and is caught below, leaving url unchanged while
                    // parsing continues.
                    url = URL(textBuffer.toString())
                } else if (localName.equals("Error", ignoreCase = true)) {
                    // If several Error elements appear, the last one wins.
                    error = textBuffer.toString()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // Reset the current element.
            currentElement = null

            // Reset the text buffer.
            textBuffer?.setLength(0)
        }
    }

}
