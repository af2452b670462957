/*
 * Parses the XML reply to the registration requests with a SAX reader and writes each recognised
 * value straight into the shared DepositModel. The constructor builds a namespace-aware reader
 * with this object as its content handler. parseStream feeds it a stream, and the SAX callbacks
 * gather element text into one buffer and act on it when the element ends. Model writes hold the
 * DepositModel class monitor. Parse failures and some server error elements show up only as
 * errorMessage, and a fully parsed document sends a broadcast limited to the app's package.
 */
package com.alvetec.rdcframework.network

import android.content.Intent
import android.util.Base64
import android.util.Log
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.DepositModel.RDCRegistrationStatus
import java.io.InputStream
import java.io.StringReader
import java.nio.charset.StandardCharsets
import java.util.Scanner
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.XMLReader
import org.xml.sax.helpers.DefaultHandler

class RegistrationParser : DefaultHandler() {
    private lateinit var mDepositModel: DepositModel
    private lateinit var m_XR: XMLReader
    /**
     * Name of the element whose text is being collected; null between an end tag and the next
     * start tag, so text there is dropped.
     */
    private var currentElement: String? = null
    /**
     * Shared text buffer, cleared at every start and end tag; e.g. for <A>x<B>y</B>z</A>, B ends
     * holding y, while A ends with an empty buffer because B's start cleared x and z came after
     * B's end.
     */
    private var contentBuffer: StringBuilder? = null
    /**
     * Set to Invalid data by a parse failure, a SystemError element or an InputValidation value
     * other than OK; null means none of these happened.
     */
    var errorMessage: String? = null
        private set

    init {
        // If a step throws, the exception is only printed and a later lateinit field stays unset;
        // parseStream then fails on it inside its own catch and reports Invalid data.
        try {
            mDepositModel = DepositModel.getInstance()
            errorMessage = null

            val parserFactory = SAXParserFactory.newInstance()
            // Namespace awareness makes the reader fill localName, which every callback below
            // matches on.
            parserFactory.isNamespaceAware = true
            val saxParser = parserFactory.newSAXParser()
            m_XR = saxParser.xmlReader
            m_XR.setContentHandler(this)
            // external entities resolve to nothing
            m_XR.setEntityResolver { _, _ -> InputSource(StringReader("")) }
            contentBuffer = StringBuilder(8192)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun parseStream(stream: InputStream) {
        try {
            // With debug logging the body is read fully into memory and parsed from a string; the
            // log line comes after parse, so a body that fails to parse is never logged.
            if (mDepositModel.isDebugLogging()) {
                // read the whole body first so it can be logged
                val scanner = Scanner(stream, "UTF-8").useDelimiter("\\A")
                // The \\A delimiter makes the first token the whole stream; an empty body gives an
                // empty string, which the parser rejects, so errorMessage is set.
                val sb = StringBuilder(if (scanner.hasNext()) scanner.next() else "")
                stream.close()
                m_XR.parse(InputSource(StringReader(sb.toString())))
                Log.d("RDCFramework", sb.toString())
            } else {
                m_XR.parse(InputSource(stream))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Also catches exceptions thrown out of startElement, e.g. an unparsable Threshold
            // attribute, which ends the whole parse here.
            errorMessage = "Invalid data"
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        // Text is kept only while inside an element.
        if (currentElement != null) {
            contentBuffer?.append(ch, start, length + start - start)
        }
    }

    override fun endDocument() {
        // The broadcast is skipped when the model has no context.
        val context = mDepositModel.getAppContext()
        if (context != null) {
            val broadcast = Intent("com.alvetec.deposit.RegQueryComplete").setPackage(context.packageName)
            context.sendBroadcast(broadcast)
        }
    }

    override fun endElement(namespaceURI: String, localName: String, qName: String) {
        try {
            // Elements not listed are ignored; contentBuffer holds only the text since the last
            // tag.
            when (localName) {
                "LoginValidation" -> {
                    synchronized(DepositModel::class.java) {
                        // Any other text leaves the status unchanged, e.g. still UNKNOWN after a
                        // UserValidation start reset it.
                        when (contentBuffer.toString()) {
                            "OK" -> mDepositModel.setRegistrationStatus(RDCRegistrationStatus.REGISTERED)
                            "User Registration Pending Approval" -> mDepositModel.setRegistrationStatus(RDCRegistrationStatus.PENDING)
                            "User Not Registered" -> mDepositModel.setRegistrationStatus(RDCRegistrationStatus.UNREGISTERED)
                            "User Registration Disabled" -> mDepositModel.setRegistrationStatus(RDCRegistrationStatus.DISABLED)
                        }
                    }
                }
                "InputValidation" -> if (contentBuffer.toString() != "OK") {
                    errorMessage = "Invalid data"
                }
                "SystemError" -> errorMessage = "Invalid data"
                "DepositLimit" -> {
                    synchronized(DepositModel::class.java) {
                        // A non-numeric limit throws NumberFormatException, which the catch below
                        // prints before parsing goes on; bad integers and bad Base64 further down
                        // are handled the same way.
                        mDepositModel.setMaxDepositAmount(java.lang.Double.parseDouble(contentBuffer.toString()))
                    }
                }
                "Endorsement" -> {
                    synchronized(DepositModel::class.java) {
                        mDepositModel.getEndorsementNames().add(contentBuffer.toString())
                    }
                }
                "SubmittedDeposits" -> {
                    synchronized(DepositModel::class.java) {
                        // postValue can be called from a worker thread; observers get the value on
                        // the main thread.
                        mDepositModel.getPendingCount().postValue(contentBuffer.toString().toInt())
                    }
                }
                "PendingContents" -> {
                    synchronized(DepositModel::class.java) {
                        val buf = Base64.decode(contentBuffer.toString(), Base64.NO_WRAP)
                        // Pending, denied and EUA contents all write registrationHtml, so the last
                        // one in the document wins.
                        mDepositModel.setRegistrationHtml(String(buf, StandardCharsets.UTF_8))
                    }
                }
                "DeniedContents" -> {
                    synchronized(DepositModel::class.java) {
                        val buf = Base64.decode(contentBuffer.toString(), Base64.NO_WRAP)
                        mDepositModel.setRegistrationHtml(String(buf, StandardCharsets.UTF_8))
                    }
                }
                "API_Key" -> {
                    synchronized(DepositModel::class.java) {
                        mDepositModel.setVisionApiKey(contentBuffer.toString())
                    }
                }
                "EUAContents" -> {
                    synchronized(DepositModel::class.java) {
                        val buf = Base64.decode(contentBuffer.toString(), Base64.DEFAULT)
                        mDepositModel.setRegistrationHtml(String(buf, StandardCharsets.UTF_8))
                    }
                }
                "Vision_URL" -> {
                    synchronized(DepositModel::class.java) {
                        mDepositModel.setVisionUrl(contentBuffer.toString())
                    }
                }
                "Enable_Memo" -> {
                    synchronized(DepositModel::class.java) {
                        mDepositModel.setMemoEnabled(
                            java.lang.Boolean.parseBoolean(contentBuffer.toString()))
                    }
                }
                "Allow_Deposits_Over_Limit" -> {
                    synchronized(DepositModel::class.java) {
                        mDepositModel.setAllowOverLimit(
                            java.lang.Boolean.parseBoolean(contentBuffer.toString()))
                    }
                }
            }
        } catch (e: Exception) {
            // Errors in one element are printed and swallowed, so the remaining elements still
            // update the model.
            e.printStackTrace()
        }
        // Reset runs even after an exception so the next element starts clean.
        currentElement = null
        contentBuffer?.setLength(0)
    }

    override fun startDocument() {
        currentElement = null
        contentBuffer?.setLength(0)
    }

    override fun startElement(namespaceURI: String, localName: String, qName: String, atts: Attributes) {
        if (localName == "UserValidation") {
            synchronized(DepositModel::class.java) {
                // Status restarts from UNKNOWN at each UserValidation block.
                mDepositModel.setRegistrationStatus(RDCRegistrationStatus.UNKNOWN)
            }
        }
        if (localName == "Settings") {
            // A Settings block first clears these values so ones from an earlier response do not
            // survive; the Endorsement cases then append to the new list.
            synchronized(DepositModel::class.java) {
                mDepositModel.setEndorsementThreshold(0.toShort())
                mDepositModel.setVisionUrl(null)
                mDepositModel.setVisionApiKey(null)
                mDepositModel.setEndorsementNames(ArrayList())
            }
        }
        if (localName == "Endorsements") {
            // The Threshold attribute, if present, replaces the zero set by Settings; a
            // non-numeric value throws out of parse and is reported as Invalid data.
            val page = atts.getValue("Threshold")
            if (page != null) {
                synchronized(DepositModel::class.java) {
                    mDepositModel.setEndorsementThreshold(java.lang.Short.parseShort(page))
                }
            }
        }
        currentElement = localName
        contentBuffer?.setLength(0)
    }
}
