package com.alvetec.rdcframework.network

import android.util.Log
import com.alvetec.rdcframework.api.RDCDepositAccount
import com.alvetec.rdcframework.model.DepositModel
import java.io.InputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Scanner
import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.XMLReader
import org.xml.sax.helpers.DefaultHandler

/**
 * Network operation which deletes a deposit held for review.
 * Notifies the shared NetworkQueue when it starts and finishes.
 */
class HeldForReviewDeleteOperation internal constructor(
    private val account: RDCDepositAccount,
    private val depositId: Long,
    private val callback: NetworkQueue.NetworkQueueCallback?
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
            // Sanity test
            if (!account.isValid()) {
                callback?.onError(Exception("Invalid state"))
                return
            }

            // Generate a boundary for the multi part form data request header values.
            val boundary = MultipartForm.createBoundary()

            // Build the review delete endpoint url
            val url = URL(
                String.format(
                    "%s/%s", depositModel.getServerUrl(),
                    depositModel.getEndpointUrl("RDC_SETTING_URL_REVIEW_DELETE")
                )
            )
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
            form.addField("deposit_id", depositId)

            // Ensure we write all the data to the output stream.
            form.finish()

            // Debug logging
            if (depositModel.isDebugLogging()) {
                Log.d(
                    "RDCFramework",
                    String.format("HeldForReviewDeleteOperation: post %s", connection.url.toString())
                )
            }

            // Parse server response
            val parser = DeleteParser()
            // Parsing runs even when callback is null, so a Deleted element still triggers the
            // history count update.
            parser.parse(connection.inputStream)
            connection.inputStream.close()

            // Fire callback response based on results
            callback?.let {
                val error = parser.error
                // Success needs only the absence of an Error element or a parse failure; a Deleted
                // element is not required.
                if (error != null) {
                    callback.onError(Exception(error))
                }
                else {
                    callback.onSuccess()
                }
            }
        } catch (ex: Exception) {
            // Any failure reaches the callback here, and the finally block still balances the
            // queue count.
            ex.printStackTrace()
            callback?.onError(ex)
        } finally {
            openedConnection?.disconnect()
            // Notify operation is complete
            NetworkQueue.getOrCreate().onOperationFinished()
        }
    }

    /**
     * SAX based parser for the delete response.
     */
    inner class DeleteParser : DefaultHandler() {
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
                val factory = SAXParserFactory.newInstance()
                factory.isNamespaceAware = true
                val saxParser = factory.newSAXParser()
                xmlReader = saxParser.xmlReader
                xmlReader.contentHandler = this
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
                if (depositModel.isDebugLogging()) {
                    // Scan the string data from the input stream.
                    val s = Scanner(input, "UTF-8").useDelimiter("\\A")
                    val sb = StringBuilder(if (s.hasNext()) s.next() else "")
                    // The "\A" delimiter makes the first token the entire stream, and an empty
                    // body gives "".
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
            currentElement = localName
            textBuffer?.setLength(0)
        }

        /**
         * SAX may deliver one element's text in several chunks, which is why it is accumulated
         * rather than assigned.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (currentElement == null) return

            // The defined fields are all string type.
            // Build up the string value and add it once
            // the closing node is found.
            textBuffer?.append(ch, start, length)
        }

        override fun endElement(namespaceURI: String, localName: String, qName: String) {
            try {
                // Handle each use case.
                if (localName.equals("Deleted", ignoreCase = true)) {
                    // This fires during parsing, before any callback, and uses the outer account
                    // and depositId; that is why DeleteParser is an inner class.
                    depositModel.updateHistoryCountAsync(account, depositId)
                }
                else if (localName.equals("Error", ignoreCase = true)) {
                    // An Error element does not undo an update already started by an earlier
                    // Deleted element, and the last Error wins.
                    error = textBuffer.toString()
                }
            }
            catch(ex: Exception) {
                ex.printStackTrace()
            }

            // Reset the current element.
            currentElement = null

            // Reset the text buffer.
            textBuffer?.setLength(0)
        }
    }
}
