/*
 * Commits a deposit to the server as a multipart HTTPS POST and reads the XML reply into the
 * shared DepositModel. run() checks for a deposit, a selected account and registration, and clears
 * the model's last commit results. It then connects, verifies the certificate pin, writes the
 * account credentials and deposit fields, and hands the reply to DepositCommitParser. The parser
 * writes the deposit id, disposition and message straight into the model and keeps any error text
 * in errorMessage, which run() turns into onError. Otherwise onSuccess is called and a
 * package-scoped broadcast is sent; construction marks the operation started with NetworkQueue and
 * run()'s finally block marks it finished.
 */
package com.alvetec.rdcframework.network

import android.content.Intent
import android.util.Log
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositModel
import java.io.InputStream
import java.io.OutputStream
import java.io.StringReader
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
 * The deposit and callback are nullable; run() checks the deposit itself, and a null callback
 * drops every result without reporting it.
 */
class DepositCommitOperation internal constructor(
    private val deposit: Deposit?,
    private val callback: NetworkQueue.NetworkQueueCallback?
) : Runnable {
    private val model: DepositModel

    // XML parser for the deposit commit response; results are stored on the outer model
    inner class DepositCommitParser : DefaultHandler() {
        /**
         * Local name of the element being read; characters() collects text only while this is
         * non-null.
         */
        private var currentElement: String? = null
        private lateinit var xmlReader: XMLReader
        /**
         * Holds text of the current element, cleared at each start tag, so when an element closes
         * it holds only the text read since the most recent start tag.
         */
        private var textBuffer: StringBuilder? = null
        /**
         * Last error text seen: a later error element overwrites an earlier one, and a parse
         * exception replaces it with the exception's text.
         */
        var errorMessage: String? = null
            private set

        /**
         * Failures here are only printed. A later parse() then fails inside its own catch, which
         * sets errorMessage.
         */
        init {
            try {
                val factory = SAXParserFactory.newInstance()
                factory.isNamespaceAware = true
                val parser = factory.newSAXParser()
                xmlReader = parser.xmlReader
                xmlReader.contentHandler = this
                // Refuse external entities in server responses
                try {
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                } catch (e: SAXException) {
                    e.printStackTrace()
                }
                textBuffer = StringBuilder(2048)
                errorMessage = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Parse errors are printed, not rethrown. The caller sees them through errorMessage.
         */
        fun parse(stream: InputStream) {
            try {
                if (model.isDebugLogging()) {
                    // The \\A delimiter makes the whole stream a single token, so the full reply
                    // is buffered before parsing and an empty stream gives an empty string.
                    val scanner = Scanner(stream, "UTF-8").useDelimiter("\\A")
                    val input = StringBuilder(if (scanner.hasNext()) scanner.next() else "")
                    stream.close()
                    val source = InputSource(StringReader(input.toString()))
                    xmlReader.parse(source)
                    // The raw reply is logged only when the parse did not throw, because a throw
                    // jumps to the catch first.
                    Log.d("RDCFramework", input.toString())
                } else {
                    val source = InputSource(stream)
                    xmlReader.parse(source)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Some exceptions carry no message, so falling back to toString() keeps
                // errorMessage non-null and run() still reports the failure.
                errorMessage = e.message ?: e.toString()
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
            // A child element replaces the name, so any outer-element text read before the child
            // is discarded by the reset below.
            currentElement = localName
            textBuffer?.setLength(0)
        }

        @Throws(SAXException::class)
        override fun endElement(namespaceURI: String, localName: String, qName: String) {
            try {
                // Each recognised result element returns early and skips the reset at the end; the
                // next startElement clears the buffer before new text is kept.
                if (localName == "DepositID") {
                    // A non-numeric id makes toLong() throw; the catch below only prints it, so no
                    // errorMessage is set and the commit can still succeed.
                    model.setCommittedDepositId(textBuffer.toString().toLong())
                    return
                }
                if (localName == "DepositDisposition") {
                    model.setDepositDisposition(textBuffer.toString())
                    if (textBuffer.toString() == "Held for Review") {
                        // A null pending count makes !! throw into the catch below; otherwise the
                        // count goes up by one, for example 2 to 3, through postValue.
                        val value = model.getPendingCount().value!!
                        model.getPendingCount().postValue(value + 1)
                    }
                    return
                }
                if (localName == "DepositDispositionMessage") {
                    model.setDepositDispositionMessage(textBuffer.toString())
                    return
                }
                // Any element whose text is OK, Passed or Not Tested counts as passing and is
                // skipped, whatever its name.
                if (textBuffer.toString() == "OK" || textBuffer.toString() == "Passed" || textBuffer.toString() == "Not Tested") {
                    return
                }
                // The remaining status elements hold failure text, so <InputValidation>Amount
                // mismatch</InputValidation> sets errorMessage to "Amount mismatch".
                if (localName == "SystemError") {
                    errorMessage = textBuffer.toString()
                } else if (localName == "LoginValidation") {
                    errorMessage = textBuffer.toString()
                } else if (localName == "PreProcessing") {
                    errorMessage = textBuffer.toString()
                } else if (localName == "InputValidation") {
                    errorMessage = textBuffer.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            currentElement = null
            textBuffer!!.setLength(0)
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
        var out: OutputStream? = null
        var httpsConnection: HttpsURLConnection? = null
        try {
            val deposit = this.deposit
            val account = model.getSelectedAccountLiveData().value
            if (deposit == null || account == null) {
                callback?.onError(Exception("Invalid state"))
                return
            }
            // The commit results are cleared before validation, so even an "Invalid state" result
            // leaves them reset. Readers locking on the same class object see all three cleared
            // together.
            synchronized(DepositModel::class.java) {
                model.setCommittedDepositId(0L)
                model.setDepositDisposition(null)
                model.setDepositDispositionMessage(null)
            }
            // Each failed check returns before any connection is opened, with the same "Invalid
            // state" message for all of them.
            if (model.getRegistrationStatus() != DepositModel.RDCRegistrationStatus.REGISTERED || !account.isValid() || !deposit.canSubmit()) {
                callback?.onError(Exception("Invalid state"))
                return
            }
            val boundary = MultipartForm.createBoundary()
            // The server URL comes first and the endpoint value second, joined by "/". If the
            // result is not an absolute URL, URL() throws, and the exception is caught below.
            val urlStr = String.format(
                "%s/%s",
                model.getServerUrl(),
                model.getEndpointUrl("RDC_SETTING_URL_DEPOSIT_COMMIT")
            )
            val url = URL(urlStr)
            val connection = MultipartForm.openConnection(url)
            connection.setRequestProperty("Content-Type", MultipartForm.contentType(boundary))
            // Connecting first lets the pin check below run before any field is written.
            connection.connect()
            val queue = NetworkQueue.getOrCreate()
            // A connection that is not HTTPS makes this cast throw, which the outer catch reports
            // through onError.
            httpsConnection = connection as HttpsURLConnection
            if (!queue.verifyCertificatePin(httpsConnection)) {
                callback?.onError(Exception("Certificate pinning error"))
                return
            }
            // Kept in out so the catch below can close it if writing the form fails.
            out = connection.getOutputStream()
            val form = MultipartForm(out, boundary)
            form.addField("requestor", account.requestor)
            form.addField("session", account.session)
            form.addField("timestamp", account.timestamp.toString())
            form.addField("routing", account.routing)
            form.addField("member", account.member)
            form.addField("account", account.account)
            form.addEnumField("accountType", account.accountType.id)
            form.addField("MAC", account.mac)
            // Locale.US keeps a dot decimal separator on every device, so a total of 125.5 is sent
            // as "125.50".
            form.addField("amount", String.format(Locale.US, "%.2f", deposit.getTotalAmount()))
            // The !! throws when the deposit has no base, and the outer catch reports that as an
            // error.
            form.addField("deposit_id", String.format(Locale.US, "%d", deposit.depositBase!!.depositId))
            form.addField("mode", if (model.isTestMode()) "test" else "prod")
            val ctx = model.getAppContext()!!
            // The low four bits of screenLayout hold the screen size class, so small and normal
            // screens (1, 2) send "3" while large and xlarge (3, 4) send "5".
            val size = ctx.resources.configuration.screenLayout and 15
            form.addField("source", if (size < 3) "3" else "5")
            // Optional fields are sent only when non-empty, so a blank memo, action id or action
            // description is left out of the form.
            val memo = deposit.depositBase?.memo
            if (memo != null && memo.length > 0) {
                form.addField("memo", memo)
            }
            val actionId = deposit.depositBase?.actionId
            if (actionId != null && actionId.length > 0) {
                form.addField("actionId", actionId)
            }
            val actionDescription = deposit.depositBase?.actionDescription
            if (actionDescription != null && actionDescription.length > 0) {
                form.addField("actionDescription", actionDescription)
            }
            form.finish()
            form.close()
            // Checked after the body is sent and before the reply is read; Thread.interrupted()
            // also clears the thread's interrupt flag.
            if (Thread.interrupted()) {
                callback?.onError(Exception("Thread interrupted"))
                return
            }
            // For an HTTP error status this call throws, and the outer catch reports the
            // exception.
            val inputStream = connection.inputStream
            if (model.isDebugLogging()) {
                val sbUrl = connection.url.toString()
                Log.d("RDCFramework", String.format("DepositCommitOperation: post %s", sbUrl))
            }
            // A new parser per reply, so no error text or buffered element text carries over
            // between commits.
            val parser = DepositCommitParser()
            parser.parse(inputStream)
            connection.inputStream.close()
            val msg = parser.errorMessage
            // A parsed error element or a reply that fails to parse means failure.
            if (msg != null) {
                callback?.onError(Exception(msg))
                return
            }
            // onSuccess runs before the broadcast is sent, so callback code sees success before
            // any receiver is told.
            callback?.onSuccess()
            val appContext = DepositModel.getInstance().getAppContext()
            if (appContext != null) {
                val intent = Intent("com.alvetec.deposit.CommitComplete")
                // setPackage limits delivery to receivers inside the app's own package.
                intent.setPackage(appContext.packageName)
                // The id and disposition are read back from the model, where the parser stored
                // them during this commit.
                intent.putExtra("depositId", model.getCommittedDepositId())
                intent.putExtra("depositDisposition", model.getDepositDisposition())
                intent.putExtra("depositAccount", account.account)
                intent.putExtra("depositAmount", deposit.getTotalAmount())
                appContext.sendBroadcast(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // runCatching keeps a failing close from replacing the original exception passed to
            // onError.
            runCatching { out?.close() }
            callback?.onError(e)
        } finally {
            httpsConnection?.disconnect()
            NetworkQueue.getOrCreate().onOperationFinished()
        }
    }
}
