/*
 * Sends one deposit item's update to the RDC server as a multipart POST and applies the server's
 * XML reply to a private copy of the item. `run` first checks the selected account, the
 * registration and the deposit id. It then opens the connection and verifies the certificate pin.
 * Next it writes the account fields plus the images chosen by `updateType`, and feeds the response
 * to the inner SAX handler, which writes results, MICR fields and amounts into the copy. The copy
 * is then passed to `DepositModel.updateDepositItem` and the callback is told the outcome.
 * `onOperationStarted` in `init` is paired with `onOperationFinished` in `run`'s `finally`.
 */
package com.alvetec.rdcframework.network

import android.util.Log

import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.ResultsConverters

import java.io.InputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.Scanner
import java.util.UUID

import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory

import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.XMLReader
import org.xml.sax.helpers.DefaultHandler

/**
 * This runnable posts an update of a deposit item to the RDC server.
 *
 * @constructor creates the DepositItemUpdateOperation
 * @param mDeposit                the deposit object
 * @param item                the deposit item object; a copy of it is sent
 * @param updateType the type of deposit item update operation
 * @param guid id of the tracked item that is removed from the network queue when done
 * @param callback notified of success or error
 */
class DepositItemUpdateOperation internal constructor(
    mDeposit: Deposit, item: DepositItem,
    updateType: RDCDepositItemUpdateOperationType, guid: UUID,
    callback: NetworkQueue.NetworkQueueCallback?,
) : Runnable {

    /**
     * Selects which images are uploaded and which result lists are cleared or written. AMOUNTONLY
     * uploads no images, only the form fields, and its failures are recorded on both sides.
     */
    enum class RDCDepositItemUpdateOperationType {
        FRONTIMAGEONLY, BACKIMAGEONLY, AMOUNTONLY, ALL
    }

    private val callback: NetworkQueue.NetworkQueueCallback?
    private val depositModel = DepositModel.getInstance()
    val updateType: RDCDepositItemUpdateOperationType
    private val deposit: Deposit
    /**
     * The copy made in `init`. The parser mutates it, and the model receives it through
     * `updateDepositItem`, so the caller's instance is not written by this class.
     */
    private val item: DepositItem
    private val guid: UUID

    /**
     * The queue is told the operation started when the object is built, not when `run` begins; the
     * matching `onOperationFinished` runs in the `finally` block of `run`.
     */
    init {
        this.deposit = mDeposit
        this.item = item.copy()
        this.updateType = updateType
        this.callback = callback
        this.guid = guid
        NetworkQueue.getOrCreate().onOperationStarted()
    }

    override fun run() {
        val networkQueue = NetworkQueue.getOrCreate()
        var openedConnection: HttpURLConnection? = null
        try {
            if (depositModel.isDebugLogging()) {
                Log.d(
                    "RDCFramework",
                    String.format("DepositItemUpdateOperation: start #%d", item.itemId),
                )
            }

            // With no selected account the request cannot be signed, so it fails before any
            // connection is opened.
            val account = depositModel.getSelectedAccountLiveData().value ?: run {
                networkQueue.removeTrackedItem(guid)
                callback?.onError(Exception("Invalid state"))
                return
            }

            // If `depositBase` is null, the `!!` throws inside the `try`, so the catch block
            // records ConnectionError on the item instead of returning here.
            if (depositModel.getRegistrationStatus() !== DepositModel.RDCRegistrationStatus.REGISTERED || !account.isValid() ||
                deposit.depositBase!!.depositId <= 0
            ) {
                networkQueue.removeTrackedItem(guid)
                callback?.onError(Exception("Invalid state"))
                return
            }

            // `Thread.interrupted()` also clears the interrupt flag, so the flag is consumed by
            // this check.
            if (Thread.interrupted()) {
                networkQueue.removeTrackedItem(guid)
                callback?.onError(Exception("Thread interrupted"))
                return
            }

            val boundary = MultipartForm.createBoundary()

            // The URL is the server URL and the configured endpoint joined by a single slash.
            val connection = MultipartForm.openConnection(URL(String.format("%s/%s",
                depositModel.getServerUrl(),
                depositModel.getEndpointUrl("RDC_SETTING_URL_DEPOSIT_ITEM_UPDATE"))))
            openedConnection = connection
            connection.setRequestProperty("Content-Type", MultipartForm.contentType(boundary))
            // The certificate pin is checked after connecting and before the request body is sent.
            // On a mismatch the response body is never parsed.
            connection.connect()
            // The cast throws ClassCastException for a non-HTTPS URL; the catch block then handles
            // it like any connection failure.
            if (!NetworkQueue.getOrCreate().verifyCertificatePin(connection as HttpsURLConnection)) {
                networkQueue.removeTrackedItem(guid)
                callback?.onError(Exception("Certificate pinning error"))
                return
            }
            val form = MultipartForm(connection.outputStream, boundary)

            form.addField("requestor", account.requestor)
            form.addField("session", account.session)
            form.addField("timestamp", account.timestamp.toString())
            form.addField("routing", account.routing)
            form.addField("member", account.member)
            form.addField("account", account.account)
            form.addField("MAC", account.mac)
            // `Locale.US` keeps a dot as the decimal separator whatever the device locale, for
            // example an amount of 12.5 is sent as "12.50".
            form.addField("deposit_id",
                java.lang.String.format(Locale.US, "%d", deposit.depositBase!!.depositId))
            form.addField("item_id", java.lang.String.format(Locale.US, "%d", item.itemId))
            form.addField("amount", java.lang.String.format(Locale.US, "%.2f", item.amount))

            if (updateType === RDCDepositItemUpdateOperationType.FRONTIMAGEONLY || updateType === RDCDepositItemUpdateOperationType.ALL) {
                // A missing image makes `!!` throw, so the upload aborts and the item is marked
                // with ConnectionError.
                form.addFile("image",
                    "image/png",
                    "front.png",
                    depositModel.getItemImageBytes(item, DepositItem.RDCImageType.FRONTBW)!!)
                form.addFile("imageColor",
                    "image/jpeg",
                    "front_color.jpg",
                    depositModel.getItemImageBytes(item, DepositItem.RDCImageType.FRONTCOLOR)!!)
            }

            if (updateType === RDCDepositItemUpdateOperationType.BACKIMAGEONLY || updateType === RDCDepositItemUpdateOperationType.ALL) {
                form.addFile("imageBack",
                    "image/png",
                    "back.png",
                    depositModel.getItemImageBytes(item, DepositItem.RDCImageType.BACKBW)!!)
                // The back color image is sent only when the Vision API key is null or
                // empty.
                if (depositModel.getVisionApiKey().isNullOrEmpty()) {
                    form.addFile("imageColorBack",
                        "image/jpeg",
                        "back_color.jpg",
                        depositModel.getItemImageBytes(item, DepositItem.RDCImageType.BACKCOLOR)!!)
                }
                // The endorsement test result is sent only with back-image uploads.
                form.addField("iurearendorsement",
                    java.lang.String.format(Locale.US, "%d", depositModel.getEndorsementTestResult().value))
            }

            // finish closes the multipart body with the final boundary before the stream is
            // closed.
            form.finish()
            form.close()

            if (depositModel.isDebugLogging()) {
                Log.d("RDCFramework",
                    String.format("DepositItemUpdateOperation: connect %s", connection.url.toString()))
            }

            // Reading the input stream completes the request; an HTTP error status makes this
            // throw, which sends control to the catch block.
            val istr = connection.getInputStream()

            if (depositModel.isDebugLogging()) {
                Log.d("RDCFramework",
                    String.format("DepositItemUpdateOperation: post %s", connection.url.toString()))
            }

            // Parse failures are caught inside `parseStream` and recorded as a front SystemError,
            // so `run` still reports success for a malformed reply.
            val parser = DepositItemUpdateParser()
            parser.parseStream(istr)

            connection.inputStream.close()
            networkQueue.removeTrackedItem(guid)

            // Hands the mutated copy to the model together with the update type.
            depositModel.updateDepositItem(item, updateType)

            callback?.onSuccess()

        } catch (e: Exception) {
            // Any failure after the checks lands here; the sides being updated are marked with
            // ConnectionError, and the model is updated before the callback so listeners see the
            // error results.
            e.printStackTrace()
            networkQueue.removeTrackedItem(guid)
            when (updateType) {
                RDCDepositItemUpdateOperationType.FRONTIMAGEONLY -> item.addFrontResult("ConnectionError")
                RDCDepositItemUpdateOperationType.BACKIMAGEONLY -> item.addBackResult("ConnectionError")
                RDCDepositItemUpdateOperationType.ALL, RDCDepositItemUpdateOperationType.AMOUNTONLY -> {
                    item.addFrontResult("ConnectionError")
                    item.addBackResult("ConnectionError")
                }
            }
            depositModel.updateDepositItem(item, updateType)
            callback?.onError(e)
        } finally {
            // Runs on every exit, including the early returns, so the connection is released and
            // the queue count is decremented.
            openedConnection?.disconnect()
            networkQueue.onOperationFinished()
        }
    }

    /**
     * parses the XML results of the item update request
     */
    private inner class DepositItemUpdateParser : DefaultHandler() {
        /**
         * If `init` fails before assignment, reading this throws. `parseStream` catches that and
         * records a front SystemError.
         */
        private lateinit var m_XR: XMLReader
        /**
         * Set by `startElement` and cleared by `endElement`, so text is buffered only inside an
         * element that has not yet ended.
         */
        private var currentElement: String? = null
        private var textBuffer: StringBuilder? = null
        private var value: String? = null

        /**
         * Construction errors are only printed; the handler is still created and fails later when
         * parsing.
         */
        init {
            try {
                val factory = SAXParserFactory.newInstance()
                // Namespace awareness makes the reader fill `localName`, which `endElement`
                // matches on.
                factory.isNamespaceAware = true
                val saxParser = factory.newSAXParser()
                m_XR = saxParser.xmlReader
                // Keep the reader from loading external entities where it supports these features
                try {
                    m_XR.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    m_XR.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                m_XR.contentHandler = this
                textBuffer = StringBuilder(2048)
                value = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * With debug logging on, the whole body is read into a string (the `\A` delimiter yields
         * everything), the stream is closed, the string is parsed and then logged. A parse
         * exception therefore skips the log. Either path records any exception as a front
         * SystemError, whatever the update type.
         */
        fun parseStream(stream: InputStream) {
            if (depositModel.isDebugLogging()) {
                try {
                    val text = Scanner(stream, "UTF-8").useDelimiter("\\A").run {
                        if (hasNext()) next() else ""
                    }

                    stream.close()
                    m_XR.parse(InputSource(StringReader(text)))

                    Log.d("RDCFramework", text)
                } catch (e: Exception) {
                    item.addFrontResult("SystemError")
                    e.printStackTrace()
                }

            }
            else {
                try {
                    m_XR.parse(InputSource(stream))
                } catch (e: Exception) {
                    item.addFrontResult("SystemError")
                    e.printStackTrace()
                }

            }
        }

        /**
         * SAX may deliver one element's text in several chunks, so the chunks are appended;
         * `length + start - start` equals `length`.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (currentElement != null) textBuffer?.append(ch, start, length + start - start)
        }

        override fun endDocument() {
        }

        /**
         * Checks run in a fixed order. CARMismatch is ignored. Text "Failed" is mapped to a result
         * named after the element. Status words are ignored. Finally the data elements are copied
         * into the item. A container element ends with an empty buffer, because its last child's
         * `endElement` nulled `currentElement`, so it matches none of the data elements.
         */
        override fun endElement(namespaceURI: String, localName: String, qName: String) {
            try {
                if (localName == "CARMismatch") return
                // For example, `<ImageQuality>Failed</ImageQuality>` adds "ImageQuality" as a
                // front result only if `frontErrors` has that key; unknown names are dropped.
                if (textBuffer.toString() == "Failed") {
                    when (updateType) {
                        RDCDepositItemUpdateOperationType.FRONTIMAGEONLY, RDCDepositItemUpdateOperationType.AMOUNTONLY, RDCDepositItemUpdateOperationType.ALL -> {
                            if (ResultsConverters.frontErrors.containsKey(localName)) {
                                item.addFrontResult(localName)
                            }
                            return
                        }
                        RDCDepositItemUpdateOperationType.BACKIMAGEONLY -> {
                            if (ResultsConverters.backErrors.containsKey(localName)) {
                                // An EndorsementUsability failure is dropped unless endorsement
                                // usability warnings are enabled.
                                if (localName == "EndorsementUsability"
                                    && !depositModel.isEndorsementUsabilityWarnings()
                                ) {
                                    return
                                }
                                item.addBackResult(localName)
                            }
                            return
                        }
                    }
                }
                // These status texts carry no data, so the element is skipped.
                if (textBuffer.toString() == "OK" || textBuffer.toString() == "Passed" || textBuffer.toString() == "Not Tested") return
                if (localName == "CARAmount") {
                    // Non-numeric text makes `parseDouble` throw; the catch below prints it and
                    // the amount stays unchanged. For example, "125.40" with a current amount of
                    // 0.0 sets both `amountCAR` and `amount` to 125.40.
                    item.amountCAR = java.lang.Double.parseDouble(textBuffer.toString())
                    if (item.amount == 0.0) item.amount = item.amountCAR
                    depositModel.applyCarUsability(item)
                } else if (localName == "AuxOnUs") {
                    item.micrAuxOnUs = textBuffer.toString()
                } else if (localName == "Routing") {
                    item.micrRouting = textBuffer.toString()
                } else if (localName == "Field4") {
                    item.micrField4 = textBuffer.toString()
                } else if (localName == "Account") {
                    item.micrAccount = textBuffer.toString()
                } else if (localName == "Trancode") {
                    item.micrTrancode = textBuffer.toString()
                } else if (localName == "LoginValidation" || localName == "InputValidation" || localName == "SystemError" || localName == "PreProcessing") {
                    if (updateType === RDCDepositItemUpdateOperationType.FRONTIMAGEONLY || updateType === RDCDepositItemUpdateOperationType.ALL) {
                        item.addFrontResult("SystemError")
                    } else if (updateType === RDCDepositItemUpdateOperationType.BACKIMAGEONLY) {
                        item.addBackResult("SystemError")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Reached only when no earlier return fires; `startElement` clears the buffer again
            // anyway.
            currentElement = null
            textBuffer!!.setLength(0)
        }

        /**
         * Clears old results only for the sides being re-sent, so earlier results for the other
         * side remain. AMOUNTONLY keeps all results except DupSuspectUsability.
         */
        override fun startDocument() {
            currentElement = null
            textBuffer?.setLength(0)

            if (updateType === RDCDepositItemUpdateOperationType.FRONTIMAGEONLY || updateType === RDCDepositItemUpdateOperationType.ALL) {
                item.clearFrontResults()
            }

            if (updateType === RDCDepositItemUpdateOperationType.BACKIMAGEONLY || updateType === RDCDepositItemUpdateOperationType.ALL) {
                item.clearBackResults()
            }

            if (updateType === RDCDepositItemUpdateOperationType.AMOUNTONLY) {
                item.resultsFront.remove("DupSuspectUsability")
            }
        }

        /**
         * Each new element starts an empty buffer, which drops whitespace collected for its
         * parent.
         */
        override fun startElement(namespaceURI: String, localName: String, qName: String, atts: Attributes) {
            currentElement = localName
            textBuffer?.setLength(0)
        }
    }

}
