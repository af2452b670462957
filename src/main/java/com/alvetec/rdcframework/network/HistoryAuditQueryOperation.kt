package com.alvetec.rdcframework.network

import android.util.Log
import com.alvetec.rdcframework.model.DepositHistory
import com.alvetec.rdcframework.model.DepositModel
import java.io.InputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Scanner
import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.XMLReader
import org.xml.sax.helpers.DefaultHandler

class HistoryAuditQueryOperation internal constructor(private val callback: NetworkQueue.NetworkQueueCallback?) : Runnable {
    private val depositModel: DepositModel = DepositModel.getInstance()

    // Internal SAX Parser for History
    private class HistoryParser : DefaultHandler() {
        private lateinit var depositModel: DepositModel
        private lateinit var history: MutableList<DepositHistory>

        // Current History being parsed
        private var depositHistory: DepositHistory? = null
        private var elementName: String? = null // Current element being processed
        private var contentBuffer: StringBuilder? = null

        var errorMessage: String? = null
            private set // Store error message if present
        private var heldCount = 0

        // Date/Time for formatting timestamps
        lateinit var dateFormat: SimpleDateFormat
        lateinit var calendar: Calendar
        private lateinit var xmlReader: XMLReader

        init {
            try {
                depositModel = DepositModel.getInstance()
                history = ArrayList<DepositHistory>()

                // XMLReader
                errorMessage = null
                val factory = SAXParserFactory.newInstance()
                factory.isNamespaceAware = true
                val parser = factory.newSAXParser()
                xmlReader = parser.xmlReader
                // Refuse external entities where the parser supports it
                for (feature in arrayOf(
                    "http://xml.org/sax/features/external-general-entities",
                    "http://xml.org/sax/features/external-parameter-entities"
                )) {
                    // A reader that does not recognise a feature throws, and it then keeps its
                    // default for that feature.
                    try {
                        xmlReader.setFeature(feature, false)
                    } catch (ignored: Exception) {
                    }
                }
                xmlReader.setContentHandler(this)
                contentBuffer = StringBuilder(8 * 1024)
                calendar = Calendar.getInstance(Locale.getDefault()) // Calendar for the current locale
                // Locale.US keeps the AM/PM marker in English on any device, and hh is the 12-hour
                // clock. The calendar uses the device's default time zone, so times are shown in
                // local time.
                dateFormat = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US)
                heldCount = 0
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // Save the characters of the current element that is being processed
            if (elementName != null) {
                contentBuffer?.append(ch, start, start + length - start)
            }
        }

        fun parseStream(stream: InputStream) {
            // Feed the data into the XMLReader
            try {
                if (depositModel.isDebugLogging()) {
                    // With the "\\A" delimiter, next() returns the whole body, or "" when it is
                    // empty. The original stream is closed and the in-memory copy is parsed, then
                    // logged.
                    val s = Scanner(stream, "UTF-8").useDelimiter("\\A")
                    val xmlForDebug = StringBuilder(if (s.hasNext()) s.next() else "")
                    stream.close()
                    xmlReader.parse(InputSource(StringReader(xmlForDebug.toString())))
                    Log.d("RDCFramework", xmlForDebug.toString())
                } else {
                    xmlReader.parse(InputSource(stream))
                }
            } catch (exception: Exception) {
                // Parse failures are printed and reported to run() through errorMessage.
                println(exception.message)
                errorMessage = exception.message ?: "Invalid response"
            }
           }

        override fun endDocument() {
            // Called when the end of the document is reached

           depositModel.replaceDepositHistory(history)
           depositModel.getPendingCount().postValue(heldCount)
        }

        override fun endElement(namespaceURI: String, localName: String, qName: String) {
            // End of an element
            try {
                if (localName.equals("Deposit", ignoreCase = true)) {
                    // Add the deposit to the history container
                    if (depositHistory != null) {
                        history.add(depositHistory!!)
                    }
                }
                // Parse the processed element based on type
                if (elementName != null && (depositHistory != null || localName.equals("Error", ignoreCase = true))) {
                    if (localName.equals("Deposit_ID", ignoreCase = true)) {
                        // Get deposit ID token as long
                        depositHistory!!.depositId = contentBuffer.toString().toLong()
                    } else if (localName.equals("Deposit_Status", ignoreCase = true)) {
                        // Get deposit status
                        depositHistory!!.depositStatus = contentBuffer.toString()
                        // Counts only statuses that exactly equal "Held for Review", case
                        // included. The total is published once, in endDocument.
                        if (depositHistory!!.depositStatus == "Held for Review") heldCount++
                    } else if (localName.equals("Account_Number", ignoreCase = true)) {
                        // Get account number
                        depositHistory!!.accountNumber = contentBuffer.toString()
                    } else if (localName.equals("Items", ignoreCase = true)) {
                        // Get number of checks (item count)
                        depositHistory!!.itemCount = contentBuffer.toString().toInt()
                    } else if (localName.equals("Amount", ignoreCase = true)) {
                        // Get the amount deposit total
                        depositHistory!!.amount = contentBuffer.toString().toDouble()
                    } else if (localName.equals("Release_Timestamp_UTC", ignoreCase = true)) {
                        // Parse timestamp from epoch seconds into formatted date/time string
                        if (contentBuffer != null && contentBuffer!!.length > 0) {
                            // The value is epoch seconds and may carry a fraction, which is
                            // dropped before scaling to milliseconds, e.g. "12.9" -> 12 -> 12000
                            // ms.
                            calendar.setTimeInMillis(
                                contentBuffer.toString().toDouble().toLong() * 1000
                            )
                            val daterelease = dateFormat.format(calendar.getTime())
                            depositHistory!!.releaseTimestamp = daterelease
                        }
                    } else if (localName.equals("Admin_Release_Timestamp_UTC", ignoreCase = true)) {
                        // Parse timestamp from epoch seconds into formatted date/time string
                        if (contentBuffer != null && contentBuffer!!.length > 0) {
                            calendar.setTimeInMillis(
                                contentBuffer.toString().toDouble().toLong() * 1000
                            )
                            depositHistory!!.adminReleaseTimestamp = dateFormat.format(calendar.getTime()) // Get the timestamp and save
                        }
                    } else if (localName.equals("Memo", ignoreCase = true)) {
                        // Get the Memo
                        depositHistory!!.memo = contentBuffer.toString()
                    } else if (localName.equals("Notes", ignoreCase = true)) {
                        // Get the Notes
                        depositHistory!!.notes = contentBuffer.toString()
                    } else if (localName.equals("Error", ignoreCase = true)) {
                        // Get error string
                        errorMessage = contentBuffer.toString()
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            // Done processing this xml element
            elementName = null
            // Reset after every end tag so the next element's text does not start with this one's.
            contentBuffer!!.setLength(0)
        }

        override fun startDocument() {
            // Called when the start of the document is encountered
            elementName = null
            contentBuffer?.setLength(0)
        }

        override fun startElement(namespaceURI: String, localName: String, qName: String, atts: Attributes) {
            // Beginning element of the XML element
            // Check for deposit item at start of array
            if (localName == "Deposit") {
                // A new record starts only when an account is selected.
                val member = depositModel.getSelectedAccountLiveData().value?.member
                if (member != null) {
                    depositHistory = DepositHistory(member)
                }
            }

            // Save the element start type
            elementName = localName
            // Clear our the buffer's for this element
            contentBuffer?.setLength(0)
        }
    }


    /**
     * Paired with onOperationFinished in run()'s finally block, so each instance must be run
     * exactly once to keep the count balanced.
     */
    init {
        // Increment the number of network operations in queue
        NetworkQueue.Companion.getOrCreate().onOperationStarted()
    }

    override fun run() {
        var openedConnection: HttpURLConnection? = null
        try {
            // Get the currently selected account
            val selectedDeposit =
                depositModel.getSelectedAccountLiveData().value

            // Ensure the account data is valid
            if (selectedDeposit == null) {
                callback?.onError(Exception("Invalid state"))
                return
            }

            // Ensure the account is valid before we do any network work
            if (!selectedDeposit.isValid()) {
                // Invalid, report error to caller
                callback?.onError(Exception("Invalid state"))
                // Returning here, or on the earlier null account, still passes through finally,
                // which decrements the operation count.
                return
            }
            // Generate a boundary that we shall use to delineate form key/values
            val boundary: String = MultipartForm.createBoundary()

            // Get the fully qualified URL string
            val endpoint: String = String.format(
                "%s/%s",
                (depositModel.getServerUrl()),
                (depositModel.getEndpointUrl("RDC_SETTING_URL_HISTORY_QUERY"))
            )
            val connection = MultipartForm.openConnection(URL(endpoint))
            openedConnection = connection

            // Set the Content-Type with the boundary
            connection.setRequestProperty("Content-Type", MultipartForm.contentType(boundary))
            // Connect before the form is sent
            connection.connect()
            // Verify certificate
            val queue = NetworkQueue.Companion.getOrCreate()
            // The pin is checked after connecting and before any response bytes are read. On
            // failure no history is parsed or stored.
            if (!queue.verifyCertificatePin(connection as HttpsURLConnection)) {
                callback?.onError(Exception("Certificate pinning error"))
                return
            }
            // Get an output stream so that we can send the form data
            val os = connection.outputStream
            // Create the multi-part form instance
            val form = MultipartForm(os, boundary)
            // Add the key/value pairs
            form.addField("requestor", selectedDeposit.requestor)
            form.addField("session", selectedDeposit.session)
            form.addField("timestamp", selectedDeposit.timestamp.toString())
            form.addField("routing", selectedDeposit.routing)
            form.addField("member", selectedDeposit.member)
            form.addField("account", selectedDeposit.account)
            form.addField("MAC", selectedDeposit.mac)
            form.addField("mode", if (depositModel.isTestMode()) "test" else "prod")
            // Finish the multipart form
            form.finish()

            // Post form
            if (depositModel.isDebugLogging()) Log.d(
                "RDCFramework",
                String.format(
                    "HistoryAuditQueryOperation: post %s",
                    connection.url.toString()
                )
            )


            // Open parser on the input stream
            val parser = HistoryParser()
            val inputStream = connection.inputStream
            parser.parseStream(inputStream)
            // Close the input stream
            connection.inputStream.close()

            // Success or error on completion
            callback?.let {
                val errorMessage = parser.errorMessage
                if (errorMessage != null) {
                    // An Error element wins even if deposits were parsed and stored by
                    // endDocument.
                    it.onError(Exception(errorMessage.toString()))
                } else {
                    it.onSuccess()
                }
            }
        } catch (exception: Exception) {
            // Error
            exception.printStackTrace()
            callback?.onError(exception)
        } finally {
            openedConnection?.disconnect()
            // Reduce the number of network operations in queue
            NetworkQueue.Companion.getOrCreate().onOperationFinished()
        }
    }
}
