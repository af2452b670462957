/*
 * Posts the selected account's identity fields as a multipart form to the end-user agreement
 * endpoint and lets RegistrationParser store the reply in DepositModel. Building the object
 * reports a start to NetworkQueue, and the finally block of run reports the finish on every path.
 * The account must be present and valid, and the certificate pin must match, before any field is
 * written. Reaching the end calls onSuccess, and thrown exceptions reach onError.
 */
package com.alvetec.rdcframework.network

import android.util.Log
import com.alvetec.rdcframework.model.DepositModel
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class RegistrationGetEUAOperation internal constructor(
    private val mCallback: NetworkQueue.NetworkQueueCallback?
) : Runnable {

    private val depositModel = DepositModel.getInstance()

    init {
        NetworkQueue.getOrCreate().onOperationStarted()
    }

    override fun run() {
        var openedConnection: HttpURLConnection? = null
        try {
            // A missing selected account and an invalid one both end in the same Invalid state
            // error, before any connection is opened.
            val selectedAccount = depositModel.getSelectedAccountLiveData().value
                ?: run {
                    mCallback?.onError(Exception("Invalid state"))
                    return
                }
            if (!selectedAccount.isValid()) {
                mCallback?.onError(Exception("Invalid state"))
                return
            }

            val boundary = MultipartForm.createBoundary()
            val urlString = String.format(
                "%s/%s",
                depositModel.getServerUrl(),
                depositModel.getEndpointUrl("RDC_SETTING_URL_GET_EUA")
            )
            val conn = MultipartForm.openConnection(URL(urlString))
            openedConnection = conn
            conn.setRequestProperty("Content-Type", MultipartForm.contentType(boundary))
            conn.connect()
            if (!NetworkQueue.getOrCreate().verifyCertificatePin(conn as HttpsURLConnection)) {
                mCallback?.onError(Exception("Certificate pinning error"))
                return
            }
            val out = conn.outputStream
            val form = MultipartForm(out, boundary)

            // Only these seven identity fields are sent; unlike the accept request there is no
            // name, email, profile or mode.
            form.addField("requestor", selectedAccount.requestor)
            form.addField("session", selectedAccount.session)
            form.addField("timestamp", selectedAccount.timestamp.toString())
            form.addField("routing", selectedAccount.routing)
            form.addField("member", selectedAccount.member)
            form.addField("account", selectedAccount.account)
            form.addField("MAC", selectedAccount.mac)
            form.finish()

            if (depositModel.isDebugLogging()) {
                Log.d("RDCFramework", String.format("RegistrationGetEUAOperation: post %s", conn.url.toString()))
            }

            val parser = RegistrationParser()
            // The parser writes any EUAContents element it meets into the model's registration
            // HTML.
            parser.parseStream(conn.inputStream)
            conn.inputStream.close()

            mCallback?.onSuccess()
        } catch (e: Exception) {
            e.printStackTrace()
            mCallback?.onError(e)
        } finally {
            // disconnect runs only if a connection was opened; the finish notice runs in every
            // case.
            openedConnection?.disconnect()
            NetworkQueue.getOrCreate().onOperationFinished()
        }
    }
}
