/*
 * Posts a multipart registration-accept request for the selected account and reports the outcome
 * through the optional NetworkQueue callback. Building the object registers a started operation
 * with the shared NetworkQueue, and run, in its finally block, registers the finish however it
 * exits. run checks the account, opens the connection through MultipartForm and checks the
 * certificate pin before writing any field. It then sends the form and lets RegistrationParser
 * read the reply into DepositModel. A parser error message or any thrown exception becomes
 * onError; otherwise onSuccess is called.
 */
package com.alvetec.rdcframework.network

import android.util.Log
import com.alvetec.rdcframework.model.DepositModel
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class RegistrationAcceptOperation internal constructor(
    private val mCallback: NetworkQueue.NetworkQueueCallback?
) : Runnable {

    private val depositModel = DepositModel.getInstance()

    init {
        // Counts the operation as started when it is built; the finally block in run calls
        // onOperationFinished, so a run that returns early still closes the pair.
        NetworkQueue.getOrCreate().onOperationStarted()
    }

    override fun run() {
        // Held outside the try so finally can disconnect it; it stays null when the failure comes
        // before the connection is opened.
        var openConn: HttpURLConnection? = null
        try {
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
            // Joins server and endpoint with one slash, e.g. server S and endpoint E give S/E.
            val urlString = String.format(
                "%s/%s",
                depositModel.getServerUrl(),
                depositModel.getEndpointUrl("RDC_SETTING_URL_REGISTRATION_ACCEPT")
            )
            val conn = MultipartForm.openConnection(URL(urlString))
            openConn = conn
            conn.setRequestProperty("Content-Type", MultipartForm.contentType(boundary))
            conn.connect()
            // The pin is checked after connect and before the body is written, so no account field
            // is sent on a mismatch; a connection that is not HTTPS fails the cast, and the catch
            // below reports it through onError.
            if (!NetworkQueue.getOrCreate().verifyCertificatePin(conn as HttpsURLConnection)) {
                mCallback?.onError(Exception("Certificate pinning error"))
                return
            }
            val out = conn.outputStream
            val form = MultipartForm(out, boundary)

            form.addField("requestor", selectedAccount.requestor)
            form.addField("session", selectedAccount.session)
            form.addField("timestamp", selectedAccount.timestamp.toString())
            form.addField("routing", selectedAccount.routing)
            form.addField("member", selectedAccount.member)
            form.addField("account", selectedAccount.account)
            form.addField("MAC", selectedAccount.mac)
            form.addField("membername", selectedAccount.userName)
            form.addField("email", selectedAccount.userEmail)
            val profile = selectedAccount.profile
            // profile is optional and is left out of the form when null.
            if (profile != null) {
                form.addField("profile", profile)
            }
            form.addField("mode", if (depositModel.isTestMode()) "test" else "prod")
            form.finish()

            // Thread.interrupted also clears the flag; an interrupted run returns before the
            // response is read.
            if (Thread.interrupted()) {
                mCallback?.onError(Exception("Thread interrupted"))
                return
            }

            if (depositModel.isDebugLogging()) {
                Log.d("RDCFramework", String.format("RegistrationAcceptOperation: post %s", conn.url.toString()))
            }

            val parser = RegistrationParser()
            // parseStream handles its own exceptions; a malformed body sets errorMessage.
            parser.parseStream(conn.inputStream)
            conn.inputStream.close()

            if (mCallback != null) {
                if (parser.errorMessage != null) {
                    mCallback.onError(Exception(parser.errorMessage))
                } else {
                    mCallback.onSuccess()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mCallback?.onError(e)
        } finally {
            openConn?.disconnect()
            NetworkQueue.getOrCreate().onOperationFinished()
        }
    }
}
