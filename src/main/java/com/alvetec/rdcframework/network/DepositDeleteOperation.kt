/*
 * Deletes a deposit on the server. run() checks for a deposit, a selected account and
 * registration, connects over HTTPS, verifies the certificate pin, and posts the account
 * credentials and the deposit id as a multipart form. The reply goes to DepositDeleteParser, which
 * only sets isSuccess and writes nothing to the model. Unlike the commit parser, it rethrows parse
 * failures, which run()'s catch reports through onError. Construction marks the operation started
 * with NetworkQueue and run()'s finally block marks it finished.
 */
package com.alvetec.rdcframework.network

import android.util.Log
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositModel
import java.io.InputStream
import java.io.OutputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.Scanner
import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.XMLReader
import org.xml.sax.helpers.DefaultHandler

/**
 * Posts a delete for one deposit. The result is decided by the element names in the XML reply and
 * the text of its status elements.
 */
class DepositDeleteOperation internal constructor(
    private val deposit: Deposit?,
    private val callback: NetworkQueue.NetworkQueueCallback?
) : Runnable {
    private val model: DepositModel

    // XML parser for deposit delete
    class DepositDeleteParser : DefaultHandler() {
        private var currentElement: String? = null
        /**
         * Used only to read the debug logging flag in parse().
         */
        private lateinit var depositModel: DepositModel
        private lateinit var xmlReader: XMLReader
        /**
         * Starts false, so a reply with no Success element counts as a failed delete.
         */
        var isSuccess = false
            private set
        private var textBuffer: StringBuilder? = null

        init {
            try {
                depositModel = DepositModel.getInstance()
                val factory = SAXParserFactory.newInstance()
                factory.isNamespaceAware = true
                val saxParser = factory.newSAXParser()
                xmlReader = saxParser.xmlReader
                xmlReader.contentHandler = this
                // Refuse external entities in server responses
                try {
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                } catch (e: SAXException) {
                    e.printStackTrace()
                }
                textBuffer = StringBuilder(2048)
                isSuccess = false
            } catch (e: Exception) {
                // If setup fails, xmlReader stays uninitialised and the later parse() throws,
                // which reaches run()'s catch.
                e.printStackTrace()
            }
        }

        fun parse(stream: InputStream) {
            try {
                if (depositModel.isDebugLogging()) {
                    // Read all data from stream
                    val scanner = Scanner(stream, "UTF-8").useDelimiter("\\A")
                    val input = StringBuilder(if (scanner.hasNext()) scanner.next() else "")
                    stream.close()
                    // Parse XML
                    val source = InputSource(StringReader(input.toString()))
                    xmlReader.parse(source)
                    Log.d("RDCFramework", input.toString())
                } else {
                    val source = InputSource(stream)
                    xmlReader.parse(source)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Rethrown so run() passes the exception itself to onError instead of a generic
                // "Invalid state".
                throw e
            }
        }

        @Throws(SAXException::class)
        override fun startDocument() {
            currentElement = null
            textBuffer?.setLength(0)
        }

        @Throws(SAXException::class)
        override fun endDocument() {
        }

        @Throws(SAXException::class)
        override fun startElement(
            namespaceURI: String,
            localName: String,
            qName: String,
            atts: Attributes
        ) {
            // Nested elements replace the name, so outer-element text read before a child is
            // discarded.
            currentElement = localName
            textBuffer?.setLength(0)
        }

        @Throws(SAXException::class)
        override fun endElement(namespaceURI: String, localName: String, qName: String) {
            try {
                // Success sets isSuccess. A SystemError or InputValidation element whose text is not
                // "OK" is an error and clears it.
                if (localName == "Success") {
                    // The last status element to close decides: an error after Success clears
                    // isSuccess, but a Success after an error sets it again.
                    isSuccess = true
                } else if (localName == "SystemError") {
                    if (textBuffer.toString() != "OK") isSuccess = false
                } else if (localName == "LoginValidation") {
                    // Login and pre-processing elements are only logged by name and never change
                    // isSuccess, whatever their text.
                    Log.w("RDCFramework", String.format("DepositDeleteOperation: %s", localName))
                } else if (localName == "PreProcessing") {
                    Log.w("RDCFramework", String.format("DepositDeleteOperation: %s", localName))
                } else if (localName == "InputValidation") {
                    if (textBuffer.toString() != "OK") isSuccess = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reset after every element, so text between sibling elements is not collected.
            currentElement = null
            textBuffer?.setLength(0)
        }

        @Throws(SAXException::class)
        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (currentElement != null) {
                textBuffer?.append(ch, start, length + start - start)
            }
        }
    }

    init {
        model = DepositModel.getInstance()
        // Pairs with onOperationFinished in run()'s finally block, so each instance is expected to
        // be run once after it is built.
        NetworkQueue.getOrCreate().onOperationStarted()
    }

    override fun run() {
        var openedConnection: HttpURLConnection? = null
        try {
            val deposit = this.deposit
            val account = model.getSelectedAccountLiveData().value
            if (deposit == null || account == null) {
                callback?.onError(Exception("Invalid state"))
                return
            }
            // Only registration and account validity gate a delete; the deposit itself is checked
            // just for being non-null.
            if (model.getRegistrationStatus() != DepositModel.RDCRegistrationStatus.REGISTERED || !account.isValid()) {
                callback?.onError(Exception("Invalid state"))
                return
            }
            // Checked before any connection is opened, so an interrupted thread never sends the
            // delete; interrupted() also clears the flag.
            if (Thread.interrupted()) {
                callback?.onError(Exception("Thread interrupted"))
                return
            }
            val boundary = MultipartForm.createBoundary()
            val urlStr = String.format(
                "%s/%s",
                model.getServerUrl(),
                model.getEndpointUrl("RDC_SETTING_URL_DEPOSIT_DELETE")
            )
            val url = URL(urlStr)
            val connection = MultipartForm.openConnection(url)
            // Stored before connect() so the finally block can disconnect even when connecting or
            // the pin check fails.
            openedConnection = connection
            connection.setRequestProperty("Content-Type", MultipartForm.contentType(boundary))
            // The pin check runs before the request body is sent.
            connection.connect()
            val queue = NetworkQueue.getOrCreate()
            // A connection that is not HTTPS makes this cast throw, which the outer catch reports
            // through onError.
            if (!queue.verifyCertificatePin(connection as HttpsURLConnection)) {
                callback?.onError(Exception("Certificate pinning error"))
                return
            }
            val out: OutputStream = connection.getOutputStream()
            val form = MultipartForm(out, boundary)
            form.addField("requestor", account.requestor)
            form.addField("session", account.session)
            form.addField("timestamp", account.timestamp.toString())
            form.addField("routing", account.routing)
            form.addField("member", account.member)
            form.addField("account", account.account)
            form.addField("MAC", account.mac)
            // The !! throws when the deposit has no base, and the catch below reports that
            // exception.
            form.addField("deposit_id", String.format(Locale.US, "%d", deposit.depositBase!!.depositId))
            form.finish()
            form.close()
            // For an HTTP error status this call throws, and the catch below reports the
            // exception.
            val inputStream = connection.inputStream
            if (model.isDebugLogging()) {
                val sbUrl = connection.url.toString()
                Log.d("RDCFramework", String.format("DepositDeleteOperation: post %s", sbUrl))
            }
            val xmlParser = DepositDeleteParser()
            xmlParser.parse(inputStream)
            connection.inputStream.close()
            // When isSuccess is false, takeIf yields null and the elvis branch reports "Invalid
            // state" instead of success.
            callback?.takeIf { xmlParser.isSuccess }?.onSuccess() ?: callback?.onError(
                Exception("Invalid state")
            )
        } catch (e: Exception) {
            e.printStackTrace()
            callback?.onError(e)
        } finally {
            // This runs on every return path.
            openedConnection?.disconnect()
            // Runs on every return path, including the early ones, so NetworkQueue hears of each
            // finished operation.
            NetworkQueue.getOrCreate().onOperationFinished()
        }
    }
}
