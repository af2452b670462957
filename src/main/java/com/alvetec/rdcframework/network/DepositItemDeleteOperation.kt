/*
 * Sends one multipart POST asking the server to delete an item from a deposit, then reads the XML
 * reply to pick the success or error callback. Creating the operation tells NetworkQueue that an
 * operation has started. The finally block in run reports it finished on every exit from run,
 * including the early returns. run checks the deposit, the selected account, registration and
 * interruption before connecting, and verifies the certificate pin after connecting. It then
 * writes the account credentials and both ids and hands the response stream to the nested SAX
 * handler, whose success flag decides the callback.
 */
package com.alvetec.rdcframework.network

import android.util.Log

import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel

import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.Scanner

import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory

import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.XMLReader
import org.xml.sax.helpers.DefaultHandler

class DepositItemDeleteOperation internal constructor(
    private val mDeposit: Deposit?,
    private val mItem: DepositItem,
    private val mCallback: NetworkQueue.NetworkQueueCallback?
) : Runnable {

    private val depositModel: DepositModel = DepositModel.getInstance()

    /**
     * SAX handler that reports success only after a closing Success element has been seen, and
     * records parse failures on the item it was given.
     */
    class DepositItemDeleteParser(item: DepositItem) : DefaultHandler() {
        private lateinit var mDepositModel: DepositModel
        private lateinit var mDepositItem: DepositItem
        private lateinit var m_XR: XMLReader
        private var currentElement: String? = null
        private var buffer: StringBuilder? = null
        private var success = false

        // Setup exceptions are only printed, so a failed parser setup leaves m_XR uninitialized.
        // The first parseStream call then throws inside its own try, which records SystemError on
        // the item.
        init {
            try {
                this.mDepositModel = DepositModel.getInstance()
                mDepositItem = item
                val spf = SAXParserFactory.newInstance()
                // Namespace awareness makes SAX supply localName, which is what endElement matches
                // on.
                spf.isNamespaceAware = true
                val sp = spf.newSAXParser()
                m_XR = sp.xmlReader
                m_XR.contentHandler = this
                buffer = StringBuilder(2048)
                success = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val isSuccess: Boolean
            get() = success

        fun parseStream(stream: InputStream) {
            try {
                if (mDepositModel.isDebugLogging()) {
                    // Read the whole response so it can be logged after parsing
                    val scanner = Scanner(stream, "UTF-8").useDelimiter("\\A")
                    // The "\\A" delimiter makes the whole stream a single token, and an empty
                    // stream gives an empty string. The body is parsed from this copy because the
                    // stream has already been consumed.
                    val buf = StringBuilder(if (scanner.hasNext()) scanner.next() else "")
                    stream.close()
                    m_XR.parse(InputSource(StringReader(buf.toString())))
                    Log.d("RDCFramework", buf.toString())
                } else {
                    val inputSource = InputSource(stream)
                    m_XR.parse(inputSource)
                }
            } catch (e: Exception) {
                // Any parse failure, including malformed XML, marks the item with SystemError.
                // success stays false, so run then calls onError.
                mDepositItem.addFrontResult("SystemError")
                e.printStackTrace()
            }
        }

        override fun startElement(namespaceURI: String, localName: String, qName: String, atts: Attributes) {
            currentElement = localName
            buffer?.setLength(0)
        }

        // For a reply such as <Result><Success/></Result>, closing Success sets the flag. The four
        // error element names are only logged and never clear a success that was already seen.
        override fun endElement(namespaceURI: String, localName: String, qName: String) {
            try {
                when (localName) {
                    "Success" -> success = true
                    "SystemError", "InputValidation", "LoginValidation", "PreProcessing" -> {
                        val message = String.format("DepositItemDeleteOperation: %s", localName)
                        Log.w("RDCFramework", message)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            currentElement = null
            buffer?.setLength(0)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (currentElement == null) {
                return
            }
            buffer?.append(ch, start, start + length - start)
        }

        override fun startDocument() {
            currentElement = null
            buffer?.setLength(0)
        }

        override fun endDocument() {
        }
    }

    /**
     * Paired with onOperationFinished in run's finally block, so each operation that runs is
     * counted in and out once.
     */
    init {
        NetworkQueue.getOrCreate().onOperationStarted()
    }

    override fun run() {
        var openedConnection: HttpURLConnection? = null
        try {
            val account = depositModel.getSelectedAccountLiveData().value
            // With no deposit or no selected account, nothing is sent and only onError is called.
            if (mDeposit == null || account == null) {
                mCallback?.onError(Exception("Invalid state"))
                return
            }

            if (depositModel.getRegistrationStatus() != DepositModel.RDCRegistrationStatus.REGISTERED || !account.isValid()) {
                mCallback?.onError(Exception("Invalid state"))
                return
            }

            // Thread.interrupted also clears the interrupt flag, so the interruption is consumed
            // here.
            if (Thread.interrupted()) {
                mCallback?.onError(Exception("Thread interrupted"))
                return
            }

            val boundary = MultipartForm.createBoundary()
            // The URL is the server URL, a slash, then the configured delete endpoint path.
            val urlStr = String.format(
                "%s/%s",
                depositModel.getServerUrl(),
                depositModel.getEndpointUrl("RDC_SETTING_URL_DEPOSIT_ITEM_DELETE"))

            val url = URL(urlStr)
            val conn = MultipartForm.openConnection(url)
            openedConnection = conn

            conn.setRequestProperty("Content-Type", MultipartForm.contentType(boundary))
            conn.connect()

            // The pin check follows connect() because the server certificate is only available
            // after the handshake. A non-HTTPS connection fails the cast and is reported through
            // the catch block below.
            if (!NetworkQueue.getOrCreate().verifyCertificatePin(conn as HttpsURLConnection)) {
                mCallback?.onError(Exception("Certificate pinning error"))
                return
            }

            val out = conn.outputStream
            val form = MultipartForm(out, boundary)

            // APPEND DATA BELOW
            form.addField("requestor", account.requestor)
            form.addField("session", account.session)
            form.addField("timestamp", account.timestamp.toString())
            form.addField("routing", account.routing)
            form.addField("member", account.member)
            form.addField("account", account.account)
            form.addField("MAC", account.mac)

            // Locale.US keeps the ids in ASCII digits whatever the device locale is.
            val locale = Locale.US
            // A null depositBase throws here and ends in onError through the catch block.
            form.addField("deposit_id", String.format(locale, "%d", mDeposit.depositBase!!.depositId))
            form.addField("item_id", String.format(locale, "%d", mItem.itemId))

            // FINISH DATA ABOVE
            form.finish()
            // The body is finished and closed before conn.inputStream is read, because the
            // response only follows a fully written request.
            form.close()

            val iss = conn.inputStream

            if (depositModel.isDebugLogging()) {
                val dbg = String.format("DepositItemDeleteOperation: post %s", conn.url.toString())
                Log.d("RDCFramework", dbg)
            }

            val parser = DepositItemDeleteParser(mItem)
            parser.parseStream(iss)
            conn.inputStream.close()

            mCallback?.let {
                if (parser.isSuccess) {
                    it.onSuccess()
                } else {
                    it.onError(Exception("Invalid state"))
                }
            }
        } catch (e: Exception) {
            // Only I/O failures mark the item with ConnectionError; other exceptions just reach
            // the callback.
            if (e is IOException) {
                mItem.addFrontResult("ConnectionError")
            }
            e.printStackTrace()
            mCallback?.onError(e)
        } finally {
            // disconnect runs only if a connection was opened; the finished notification runs on
            // every path.
            openedConnection?.disconnect()
            NetworkQueue.getOrCreate().onOperationFinished()
        }
    }
}
