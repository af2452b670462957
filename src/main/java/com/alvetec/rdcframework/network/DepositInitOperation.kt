package com.alvetec.rdcframework.network

import android.content.res.Configuration
import android.util.Log

import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.DepositModel.RDCRegistrationStatus
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType
import com.alvetec.rdcframework.network.NetworkQueue.NetworkQueueCallback

import java.io.InputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.Scanner

import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.XMLReader
import org.xml.sax.helpers.DefaultHandler

/**
 * Handles the RDC initial connection
 */
class DepositInitOperation internal constructor(mDeposit: Deposit?, mCallback: NetworkQueueCallback?) : Runnable {
    private val deposit: Deposit? = mDeposit
    private val callback: NetworkQueueCallback? = mCallback
    private val depositModel: DepositModel = DepositModel.getInstance()

    init {
        // Paired with onOperationFinished in the finally block of run, which executes on every
        // exit path, including early returns and exceptions.
        NetworkQueue.getOrCreate().onOperationStarted()
    }

    /**
     * Process the request
     */
    override fun run() {
        var openedConnection: HttpURLConnection? = null
        try {
            val account = depositModel.getSelectedAccountLiveData().value

            if (deposit == null || account == null) {
                callback?.onError(Exception("Invalid state"))
                return
            }

            if (depositModel.getRegistrationStatus() != RDCRegistrationStatus.REGISTERED || !account.isValid()) {
                callback?.onError(Exception("Invalid state"))
                return
            }

            // Thread.interrupted also clears the thread's interrupt flag.
            if (Thread.interrupted()) {
                callback?.onError(Exception("Thread interrupted"))
                return
            }


            // Create a form
            val boundary = MultipartForm.createBoundary()
            // The server URL comes first, joined to the endpoint with a slash.
            val url = String.format("%s/%s", depositModel.getServerUrl(), depositModel.getEndpointUrl("RDC_SETTING_URL_DEPOSIT_INIT"))
            val conn = MultipartForm.openConnection(URL(url))
            openedConnection = conn
            conn.setRequestProperty("Content-Type", MultipartForm.contentType(boundary))
            conn.connect()

            // if the cert fingerprint doesn't verify, fail.
            if ((!NetworkQueue.getOrCreate().verifyCertificatePin(conn as HttpsURLConnection))) {
                callback?.onError(Exception("Certificate pinning error"))
                return
            }

            val outputStream = conn.outputStream
            val form = MultipartForm(outputStream, boundary)

            // Add post fields
            form.addField("requestor", account.requestor)
            form.addField("session", account.session)
            form.addField("timestamp", account.timestamp.toString())
            form.addField("routing", account.routing)
            form.addField("member", account.member)
            form.addField("account", account.account)
            form.addField("MAC", account.mac)
            // Test mode sends mode "test" to the server.
            form.addField("mode", if (depositModel.isTestMode()) "test" else "prod")
            // Small and normal screens send "3". Large and xlarge screens send "5".
            form.addField("source", if (depositModel.getAppContext()!!.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK < Configuration.SCREENLAYOUT_SIZE_LARGE) "3" else "5")

            val depositFix = deposit.depositBase!!
            // Locale.US keeps the digits ASCII whatever the device locale is.
            form.addField("deposit_id", String.format(Locale.US, "%d", depositFix.depositId))

            // The form must be finished and closed before getInputStream, so the whole
            // request body is sent before the response is read.
            form.finish()
            form.close()

            val istream = conn.getInputStream()
            if (depositModel.isDebugLogging()) {
                Log.d("RDCFramework", String.format("DepositInitOperation: post %s", conn.getURL().toString()))
            }

            val parseHandler = DepositInitParser()
            // Parsing must come before updateDeposit and syncDepositItems, because endElement sets
            // the deposit id, marks it initialized and fills the server item list.
            parseHandler.parseStream(istream)

            // Close input stream
            conn.getInputStream().close()

            // Update the deposit in the model
            depositModel.updateDeposit(deposit)

            // Check for sync options
            parseHandler.syncDepositItems()

            // Indicate the result
            if (parseHandler.getErrorMessage() != null) {
                callback!!.onError(Exception(parseHandler.getErrorMessage()))
            } else {
                callback?.onSuccess()
            }
        } catch (ex: Exception) {
            // Catches failures from the connection, the form, the pin check and the sync step, and
            // reports each one to the callback.
            ex.printStackTrace()
            callback?.onError(ex)
        } finally {
            openedConnection?.disconnect()
            NetworkQueue.getOrCreate().onOperationFinished()
        }
    }

    /**
     * Parser for the RDC results
     */

    inner class DepositInitParser : DefaultHandler() {
        private lateinit var m_XR: XMLReader

        private var currentElement: String? = null
        private var textBuffer: StringBuilder? = null // <!-- values are populated by characters() and reset by endElement -->
        private var errorMessage: String? = null

        /**
         * Every map holds strings under the keys itemId, amount, hasFrontImage and hasBackImage,
         * and any of them can be absent.
         */
        private val items = ArrayList<HashMap<String, String>>() // sync items for item id, amount, has-images
        private var currentItem: HashMap<String, String>? = null

        /**
         * @return error message value, if present
         */
        fun getErrorMessage(): String? {
            return errorMessage
        }

        /**
         * Initialize the parser
         */
        init {
            // Initialize the XML parser
            try {
                val parserFactory = SAXParserFactory.newInstance()
                parserFactory.isNamespaceAware = true
                val parser: SAXParser = parserFactory.newSAXParser()
                // If setup fails, m_XR stays uninitialized. parseStream then throws on first use
                // and run reports it.
                m_XR = parser.getXMLReader()
                m_XR.setContentHandler(this)

                // Refuse external entities where the reader supports it
                try {
                    // Each feature is optional. An unsupported one is ignored so that parsing
                    // still proceeds.
                    m_XR.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    m_XR.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                } catch (ex: Exception) {
                    // feature not supported by this reader
                }

                // Set up handler variables
                textBuffer = StringBuilder(2048)
                errorMessage = null
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Parse the input stream
         *
         * @param stream server response stream
         */
        fun parseStream(stream: InputStream) {
            try {
                if (depositModel.isDebugLogging()) {
                    // The "\\A" delimiter reads the whole stream as one token, and an empty stream
                    // yields "". Buffering the response lets the same text be both parsed and
                    // logged.
                    val s = Scanner(stream, "UTF-8").useDelimiter("\\A")
                    val responseString = StringBuilder(if (s.hasNext()) s.next() else "")
                    stream.close()

                    m_XR.parse(InputSource(StringReader(responseString.toString())))
                    Log.d("RDCFramework", responseString.toString())
                } else {
                    m_XR.parse(InputSource(stream))
                }
            } catch (ex: Exception) {
                // Parse failures are passed on to run, which reports them to the callback.
                ex.printStackTrace()
                throw ex
            }
        }

        /**
         * Check if there are items queued up in a deposit but are not on the server, if so queue items to be uploaded
         */
        fun syncDepositItems() {
            val account = depositModel.getSelectedAccountLiveData().value
            if (deposit == null || account == null || deposit?.isInitialized == false) {
                return
            }

            // The server reports no items and exactly one item is held locally. That item is
            // pushed only if it has back dimensions or a positive amount.
            if ((items.size == 0) && deposit!!.items!!.size == 1) {
                // no items, but there is an item in the deposit.
                val itemFix = deposit!!.items!!
                val item = itemFix[0]
                if (item.hasBackDimensions() || item.amount > 0) {
                    if (depositModel.isDebugLogging()) {
                        Log.d("RDCFramework", String.format("DepositInitOperation sync:update: %s", item.toString()))
                    }
                    NetworkQueue.getOrCreate().sendDepositItemUpdate(deposit, item, RDCDepositItemUpdateOperationType.ALL, null)
                }
                return
            }

            // if the deposit has as many items as the server, or one more, then assume items just need to be updated
            val localItems = deposit?.items
            // Update mode applies when the local count equals the server count or exceeds it by
            // one. With 3 server items, 3 or 4 local items take this branch, while 2 or 5 take the
            // re-upload and delete branch below.
            if (localItems == null || localItems.size == items.size || localItems.size == items.size + 1) {
                // send an update for the first item that differs from the server
                for (theItem in items) {
                    // find the local item with this id
                    val itemId = theItem["itemId"]?.toLong() ?: 0L
                    val item = deposit!!.findItemById(itemId) ?: continue

                    // if the item is already queued then don't re-queue it
                    if (NetworkQueue.getOrCreate().hasPendingItem(item)) {
                        if (depositModel.isDebugLogging()) {
                            Log.d("RDCFramework", String.format("DepositInitOperation sync:ok update queued: %s", item.toString()))
                        }
                        continue
                    }

                    // sync information
                    val amountStr = if (theItem["amount"] == null) "0.0" else theItem["amount"]
                    val frontImage = if (theItem["hasFrontImage"] == null) true else theItem["hasFrontImage"]!!.toInt() != 0
                    val backImage = if (theItem["hasBackImage"] == null) true else theItem["hasBackImage"]!!.toInt() != 0
                    if (depositModel.isDebugLogging()) {
                        Log.d("RDCFramework", String.format("DepositInitOperation sync:remoteItem itemId=%d amount=%.2f front=%s back=%s", itemId, amountStr!!.toDouble(), if (frontImage) "YES" else "NO", if (backImage) "YES" else "NO"))
                    }

                    // Amounts are compared as exact doubles. Only the first differing item is
                    // queued, so each sync sends at most one update.
                    if ((item.amount != amountStr!!.toDouble()) || (item.hasFrontDimensions() && !frontImage) || (item.hasBackDimensions() && !backImage)) {
                        if (depositModel.isDebugLogging()) {
                            Log.d("RDCFramework", String.format("DepositInitOperation sync:update ALL %s", item.toString()))
                        }
                        NetworkQueue.getOrCreate().sendDepositItemUpdate(deposit, item, RDCDepositItemUpdateOperationType.ALL, null)
                        break
                    }
                }
            } else {
                // re-upload local items with data and delete server items that are no longer in the deposit
                for (item in localItems) {
                    if (item.hasFrontDimensions() || item.hasBackDimensions() || item.amount > 0) {
                        if (depositModel.isDebugLogging()) {
                            Log.d("RDCFramework", String.format("DepositInitOperation sync:update2: %s", item.toString()))
                        }
                        NetworkQueue.getOrCreate().sendDepositItemUpdate(deposit, item, RDCDepositItemUpdateOperationType.ALL, null)
                    }
                }
                // Server items with no local match are deleted. The placeholder item carries only
                // the member and the server id, with zero amounts.
                for (curItem in items) {
                    val itemId = curItem["itemId"]?.toLong() ?: 0L
                    val item = deposit!!.findItemById(itemId)
                    if (item == null) {
                        if (depositModel.isDebugLogging()) {
                            Log.d("RDCFramework", String.format("DepositInitOperation sync:remote delete %d", itemId))
                        }
                        val itemFix = DepositItem(account!!.member, itemId, 0.0, 0.0)
                        NetworkQueue.getOrCreate().sendDepositItemDelete(deposit, itemFix, null)
                    }
                }
            }
        }

        /**
         * Callback for individual characters
         *
         * @param ch     character buffer
         * @param start  start index
         * @param length number of characters
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            // Text is kept only between an element's start tag and the end of its first closing
            // tag. Text after a nested child closes is dropped.
            if (currentElement != null) {
                textBuffer?.append(ch, start, length)
            }
        }

        /**
         * Callback when the end of the document is reached
         */
        override fun endDocument() {
        }

        /**
         * Callback when the end of an element is found
         *
         * @param namespaceURI namespace URI
         * @param localName    local name
         * @param qName        qualified name
         */
        override fun endElement(namespaceURI: String, localName: String, qName: String) {
            try {
                when (localName) {
                    "Deposit_ID" -> {
                        val depositFix = deposit
                        if (null != depositFix) {
                            // A non-numeric id throws here and is caught below. The deposit then
                            // keeps its old id and initialized state.
                            val id = textBuffer.toString().toLong()
                            depositFix.depositId = id
                            depositFix.isInitialized = true
                        }
                    }
                    "Item_ID" -> {
                        val currentItemFix = currentItem
                        currentItemFix?.put("itemId", textBuffer.toString())
                    }
                    "Item" -> {
                        val currentItemFix = currentItem
                        if (currentItemFix != null) {
                            // Items are added at their closing tag, after the Item_ID, Amount and
                            // image child elements have filled the map.
                            items.add(currentItemFix)
                        }
                    }
                    "hasBackImage" -> {
                        val currentItemFix = currentItem
                        currentItemFix?.put("hasBackImage", textBuffer.toString())

                    }
                    "hasFrontImage" -> {
                        val currentItemFix = currentItem
                        currentItemFix?.put("hasFrontImage", textBuffer.toString())

                    }
                    "Amount" -> {
                        val currentItemFix = currentItem
                        currentItemFix?.put("amount", textBuffer.toString())
                    }
                }

                // Response code validation
                if ((localName == "LoginValidation" || localName == "InputValidation")) {
                    // Any text other than exactly "OK", including surrounding whitespace, sets the
                    // error. A later "OK" element does not clear it.
                    if ((textBuffer.toString() != "OK")) {
                        errorMessage = "SystemError"
                    }
                }
            } catch (ex: java.lang.Exception) {
                // The conversions can throw errors
                ex.printStackTrace()
            }

            // Clean up at the end of the element
            currentElement = null
            // The buffer is emptied so the next element's text does not inherit leftover
            // characters.
            textBuffer?.setLength(0)
        }

        /**
         * Callback when the start of the document is reached
         */
        override fun startDocument() {
            // clean up.
            currentElement = null
            textBuffer?.setLength(0)
        }

        /**
         * Callback when the start of an element is found
         *
         * @param namespaceURI namespace URI
         * @param localName    local name
         * @param qName        qualified name
         * @param atts         attributes
         */
        override fun startElement(namespaceURI: String, localName: String, qName: String, atts: Attributes) {
            // Indicate the current element and reset the string buffer
            currentElement = localName
            textBuffer?.setLength(0)
            if (localName == "Item") {
                currentItem = HashMap()
            }
        }
    }
}
