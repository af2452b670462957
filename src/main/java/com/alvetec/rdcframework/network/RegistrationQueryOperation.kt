/*
 * Sends a multipart POST that asks the server about registration for the account selected in the
 * deposit model, and reports the outcome through the optional callback. Construction tells the
 * shared network queue that an operation has started, and the finally block in run reports it
 * finished. Before posting, run clears the model's registration status, HTML and maximum deposit
 * amount. A registration parser reads the response, and its error message decides between onError
 * and onSuccess.
 */
package com.alvetec.rdcframework.network

import android.util.Log
import com.alvetec.rdcframework.api.RDCDepositAccount
import com.alvetec.rdcframework.model.DepositModel
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Posts a registration query for the selected account
 */
internal class RegistrationQueryOperation(
    private val callback: NetworkQueue.NetworkQueueCallback?
) : Runnable {

    private val depositModel: DepositModel = DepositModel.getInstance()

    init {
        NetworkQueue.getOrCreate().onOperationStarted()
    }

    override fun run() {

        var openedConnection: HttpURLConnection? = null
        try {

            val selectedAccount: RDCDepositAccount? = depositModel.getSelectedAccountLiveData().value

            // A missing or invalid account returns before the model is reset, so the earlier
            // registration values stay, while finally still reports the operation finished.
            if (null == selectedAccount || !selectedAccount.isValid()) {
                callback?.onError(Exception("Invalid state"))
                return
            }

            // Locks on the DepositModel class so the three resets happen as one step for any code
            // that locks the same object.
            synchronized(DepositModel::class.java) {
                depositModel.setRegistrationStatus(DepositModel.RDCRegistrationStatus.UNKNOWN)
                depositModel.setRegistrationHtml(null)
                depositModel.setMaxDepositAmount(0.0)
            }

            // get the registration_query_url from bank settings
            val boundary = MultipartForm.createBoundary()
            val urlString = String.format("%s/%s", depositModel.getServerUrl(), depositModel.getEndpointUrl("RDC_SETTING_URL_REGISTRATION_QUERY"))
            val urlConnection = MultipartForm.openConnection(URL(urlString))
            openedConnection = urlConnection
            urlConnection.setRequestProperty("Content-Type", MultipartForm.contentType(boundary))
            urlConnection.connect()
            // The pin is checked after connect but before any form field is written, so a failed
            // check sends no account data. A non-HTTPS connection fails the cast and lands in the
            // catch block.
            if (!NetworkQueue.getOrCreate().verifyCertificatePin(urlConnection as HttpsURLConnection)) {
                callback?.onError(Exception("Certificate pinning error"))
                return
            }
            val form = MultipartForm(urlConnection.outputStream, boundary)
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
            if (null != profile) {
                form.addField("profile", profile)
            }

            // Test mode sends mode "test"; otherwise the request is sent as "prod".
            form.addField("mode", if (depositModel.isTestMode()) "test" else "prod")
            // The closing boundary must be written before the response is read.
            form.finish()

            if (depositModel.isDebugLogging()) {
                Log.d("RDCFramework", String.format("RegistrationQueryOperation: post %s", urlConnection.url.toString()))
            }

            val parser = RegistrationParser()
            parser.parseStream(urlConnection.inputStream)
            urlConnection.inputStream.close()

            if (parser.errorMessage != null) {
                callback?.onError(Exception(parser.errorMessage))
                return
            }

            callback?.onSuccess()

        } catch (ex: Exception) {
            ex.printStackTrace()
            callback?.onError(ex)
        } finally {
            openedConnection?.disconnect()
            NetworkQueue.getOrCreate().onOperationFinished()
        }

    }
}
