package com.alvetec.rdcframework.network

import android.net.http.X509TrustManagerExtensions
import android.util.Base64
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvetec.rdcframework.AppExecutors
import com.alvetec.rdcframework.api.RDCDepositAccount
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.UUID
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Singleton queue that runs RDC registration and deposit operations on the network IO executor.
 *
 * Older queued runnables of the same type may be removed in favour of the newer instance.
 *
 * All functions on this class return immediately, use the callback parameter to get
 * notified when a network operation has completed.
 */
internal class NetworkQueue private constructor() {

    private val pendingItems = HashMap<UUID, DepositItem>()
    private val pendingCountData: MutableLiveData<Int> = MutableLiveData(0)
    private val appExecutors: AppExecutors
    private var depositModel: DepositModel

    // used to obtain the verified certificate chain for pinning
    private var trustManagerExtensions: X509TrustManagerExtensions? = null

    fun getPendingCount(): Int = pendingCount
    /**
     * The setter itself is not synchronized. Callers that read and then write the count hold the
     * class lock.
     */
    fun setPendingCount(value: Int) {
        pendingCount = value
        // postValue hands the value to the main thread later, and several posts made before that
        // are merged into the last one. Observers may therefore briefly lag behind pendingCount.
        pendingCountData.postValue(value)
    }

    /**
     * This initialiser runs before the init block, which then sets the count through
     * setPendingCount so the LiveData also gets 0.
     */
    private var pendingCount: Int = 0

    init {
        appExecutors = AppExecutors.getInstance()
        depositModel = DepositModel.getInstance()
        setPendingCount(0)
    }

    companion object {

        private var instance: NetworkQueue? = null

        /**
         * Clears the network queue singleton.
         */
        fun clearInstance() {
            // The next getOrCreate() builds a fresh queue with a pending count of 0 and checks the
            // pins again. Observers on the old instance's LiveData are not moved over.
            synchronized(NetworkQueue::class.java) {
                instance = null
            }
        }

        /**
         * Return/create a singleton instance of the network queue.
         */
        fun getOrCreate(): NetworkQueue {
            synchronized(NetworkQueue::class.java) {
                if (instance == null) {
                    instance = NetworkQueue()

                    // The trust manager is created when the singleton is built, so pins added
                    // later are checked against it in verifyCertificatePin.
                    if (instance!!.trustManagerExtensions == null) {
                        try {
                            val tmFactory =
                                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                            // Passing a null KeyStore makes the factory use the system default
                            // trust anchors.
                            tmFactory.init(null as KeyStore?)

                            for (tm in tmFactory.trustManagers) {
                                if (tm is X509TrustManager) {
                                    instance!!.trustManagerExtensions = X509TrustManagerExtensions(tm)
                                    break
                                }
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    }
                }
                return instance!!
            }
        }
    }

    /**
     * Sends a history audit type request to the API
     *
     * @param callback optional callback for notification of completion
     */
    fun sendAuditQuery(callback: NetworkQueueCallback?) {
        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", "NetworkQueue: sendAuditQuery")
        }

        removeQueuedRunnable(HistoryAuditQueryOperation::class.java)
        appExecutors.networkIO.execute(HistoryAuditQueryOperation(callback))
    }

    /**
     * Sends a deposit commit request to the API once the queue has drained, initializing
     * the deposit first if required
     *
     * @param deposit
     * @param callback optional callback for notification of completion
     */
    fun sendDepositCommit(deposit: Deposit, callback: NetworkQueueCallback?) {
        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", "NetworkQueue: sendDepositCommit")
        }

        removeQueuedRunnable(DepositCommitOperation::class.java)

        getOrCreate().drain {
            // The drain callback runs on the main thread. The commit or init is then handed to the
            // network executor.
            if (!deposit.isInitialized) {
                // if not initialized wait until we get init response before committing
                sendDepositInit(deposit, object : NetworkQueueCallback {
                    override fun onSuccess() {
                        appExecutors.networkIO
                            .execute(DepositCommitOperation(deposit, callback))
                    }

                    override fun onError(error: Exception) {
                        callback?.onError(error)
                    }
                })
            } else {
                appExecutors.networkIO.execute(DepositCommitOperation(deposit, callback))
            }
        }
    }

    /**
     * Sends a deposit delete request once the queue has drained
     *
     * @param deposit deposit object
     * @param callback completion callback
     */
    fun sendDepositDelete(deposit: Deposit, callback: NetworkQueueCallback?) {
        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", "NetworkQueue: sendDepositDelete")
        }

        removeQueuedRunnable(DepositDeleteOperation::class.java)

        getOrCreate().drain {
            appExecutors.networkIO.execute(DepositDeleteOperation(deposit, callback))
        }
    }

    /**
     * Sends a deposit init to the API
     *
     * @param callback optional callback for notification of completion
     */
    fun sendDepositInit(deposit: Deposit?, callback: NetworkQueueCallback?) {
        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", "NetworkQueue: sendDepositInit")
        }

        removeQueuedRunnable(DepositInitOperation::class.java)
        appExecutors.networkIO.execute(DepositInitOperation(deposit, callback))
    }

    /**
     * Deletes a deposit item
     *
     * @param item item to delete
     * @param callback optional callback for notification of completion
     */
    fun sendDepositItemDelete(deposit: Deposit?, item: DepositItem?, callback: NetworkQueueCallback?) {

        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", "NetworkQueue: sendDepositItemDelete")
        }

        // A null item throws on the calling thread before anything is queued.
        appExecutors.networkIO.execute(DepositItemDeleteOperation(deposit, item!!, callback))
    }

    /**
     * Queues the sending of a deposit item via the RDC API
     *
     * updateType specifies which parts of the item are sent; back image only and amount only
     * updates wait until the queue has drained
     *
     * @param deposit
     * @param item item to update
     * @param updateType RDCDepositItemUpdateOperation.RDCDepositItemUpdateOperationType type, full, front only, back only etc
     * @param callback optional callback for notification of completion
     */
    fun sendDepositItemUpdate(
        deposit: Deposit, item: DepositItem, updateType: RDCDepositItemUpdateOperationType,
        callback: NetworkQueueCallback?
    ) {
        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", "NetworkQueue: sendDepositItemUpdate")
        }

        // Back-image-only and amount-only updates wait until nothing is pending, so they run after
        // earlier operations such as a front image upload. Every other type is queued at once.
        when (updateType) {
            RDCDepositItemUpdateOperationType.BACKIMAGEONLY,
            RDCDepositItemUpdateOperationType.AMOUNTONLY -> {
                getOrCreate().drain {
                    sendDepositItemUpdateExec(deposit, item, updateType, callback)
                }
            }

            else -> {
                sendDepositItemUpdateExec(deposit, item, updateType, callback)
            }
        }
    }

    /**
     * Exec function called by sendDepositItemUpdate
     */
    private fun sendDepositItemUpdateExec(
        deposit: Deposit, item: DepositItem,
        updateType: RDCDepositItemUpdateOperationType,
        callback: NetworkQueueCallback?
    ) {
        if (depositModel.isDebugLogging()) {
            Log.d(
                "RDCFramework", String.format(
                    "NetworkQueue: sendDepositItemUpdateExec %s item #%d",
                    updateType.toString(), item.itemId
                )
            )
        }

        val guid = UUID.randomUUID()

        try {
            // The item is tracked before any init, so hasPendingItem() reports it while the update
            // is waiting for the deposit to be initialised.
            trackItemUpdate(guid, item)

            if (!deposit.isInitialized) {
                // queue an INIT first as the deposit has not been initialized yet
                sendDepositInit(deposit, object : NetworkQueueCallback {
                    override fun onSuccess() {
                        appExecutors.networkIO.execute(
                            DepositItemUpdateOperation(
                                deposit,
                                item,
                                updateType,
                                guid,
                                callback
                            )
                        )
                    }

                    override fun onError(error: Exception) {
                        // If init fails, the update never runs, so the tracking entry is dropped
                        // here under the same guid.
                        removeTrackedItem(guid)

                        // Only the sides the update would have sent are marked. ALL and AMOUNTONLY
                        // mark both sides, and any other type leaves the results unchanged.
                        when (updateType) {
                            RDCDepositItemUpdateOperationType.FRONTIMAGEONLY ->
                                item.addFrontResult("ConnectionError")

                            RDCDepositItemUpdateOperationType.BACKIMAGEONLY ->
                                item.addBackResult("ConnectionError")

                            RDCDepositItemUpdateOperationType.ALL,
                            RDCDepositItemUpdateOperationType.AMOUNTONLY -> {
                                item.addFrontResult("ConnectionError")
                                item.addBackResult("ConnectionError")
                            }

                            else -> {}
                        }

                        depositModel.updateDepositItem(item, updateType)
                    }
                })
            } else {
                appExecutors.networkIO.execute(
                    DepositItemUpdateOperation(
                        deposit,
                        item,
                        updateType,
                        guid,
                        callback
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Requests the report of a deposit from the API
     *
     * @param depositId id of the deposit
     * @param depositStatus status of the deposit
     * @param callback json results upon success
     */
    fun sendDepositReport(
        depositId: Long, depositStatus: String?,
        callback: NetworkQueueCallbackWithResults?
    ) {
        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", "NetworkQueue: sendDepositReport")
        }

        // A null status throws on the calling thread before anything is queued.
        appExecutors.networkIO
            .execute(DepositReportOperation(depositId, depositStatus!!, callback))
    }

    /**
     * Sends a held for review delete request for a deposit
     *
     * @param depositId id of the deposit
     * @param callback optional callback for notification of completion
     */
    fun sendHeldForReviewDelete(
        account: RDCDepositAccount,
        depositId: Long,
        callback: NetworkQueueCallback?
    ) {
        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", "NetworkQueue: sendHeldForReviewDelete")
        }

        appExecutors.networkIO
            .execute(HeldForReviewDeleteOperation(account, depositId, callback))
    }

    /**
     * Sends a registration accept request to the API
     *
     * Note:
     * An accept request that is still waiting in the queue is removed in favour of the
     * newer one
     *
     * @param callback optional callback for notification of completion
     */
    fun sendRegistrationAccept(callback: NetworkQueueCallback?) {
        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", "NetworkQueue: sendRegistrationAccept")
        }

        removeQueuedRunnable(RegistrationAcceptOperation::class.java)
        appExecutors.networkIO.execute(RegistrationAcceptOperation(callback))
    }

    /**
     * Function to get EUA /disclosure url from API
     *
     * If already registered and the registration HTML is present the callback is notified
     * immediately without a request
     *
     * @param callback callback for notification of completion
     */
    fun sendRegistrationGetEUA(callback: NetworkQueueCallback) {
        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", "NetworkQueue: sendRegistrationGetEUA")
        }

        removeQueuedRunnable(RegistrationGetEUAOperation::class.java)

        // When the user is already registered and registration HTML exists, no request is made and
        // the callback runs on the calling thread.
        if (depositModel.getRegistrationStatus() == DepositModel.RDCRegistrationStatus.REGISTERED &&
            depositModel.getRegistrationHtml() != null
        ) {
            callback.onSuccess()
            return
        }

        appExecutors.networkIO.execute(RegistrationGetEUAOperation(callback))
    }

    /**
     * Sends a registration query to the API
     *
     * @param callback optional callback for notification of completion
     */
    fun sendRegistrationQuery(callback: NetworkQueueCallback?) {
        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", "NetworkQueue: sendRegistrationQuery")
        }

        removeQueuedRunnable(RegistrationQueryOperation::class.java)
        appExecutors.networkIO.execute(RegistrationQueryOperation(callback))
    }

    /**
     * Adds an item to the list of pending items.
     *
     * @param guid Guid of the runnable being queued
     * @param item item that is about to be sent to the API
     */
    fun trackItemUpdate(guid: UUID, item: DepositItem) {

        // All shared state here is guarded by the class object lock, the same lock getOrCreate()
        // uses.
        synchronized(NetworkQueue::class.java) {
            pendingItems.put(guid, item)
        }
    }

    /**
     * Removes the first queued (non running) runnable of the specified class
     *
     * This is to stop an older runnable being executed when a newer one for the same operation
     * has already been queued
     *
     * @param runnableClass class to dequeue e.g. DepositInitOperation::class, etc
     */
    private fun removeQueuedRunnable(runnableClass: Class<*>) {
        synchronized(NetworkQueue::class.java) {
            // This cast throws ClassCastException if the network executor is not a
            // ThreadPoolExecutor.
            val threadpoolExecutor = appExecutors.networkIO as ThreadPoolExecutor

            // Only the first waiting runnable of the exact class is removed. The one already
            // running is not in the queue and is never touched.
            for (r in threadpoolExecutor.queue) {
                if (r.javaClass != runnableClass)
                    continue

                if (depositModel.isDebugLogging()) {
                    Log.d("RDCFramework", "Removing queued runnable!")
                }

                threadpoolExecutor.queue.remove(r)
                // The pending count drops by one for the removed runnable, so a drain() waiting on
                // it is not held up by an operation that will not run.
                setPendingCount(getPendingCount() - 1)
                // Stopping here keeps the removal to one runnable and avoids going on iterating a
                // queue that was just modified.
                break
            }
        }
    }

    /**
     * Deletes any *.pdf files from the private storage of the App
     */
    fun deleteCachedPdfsAsync() {
        appExecutors.diskIO.execute { deleteCachedPdfs(this@NetworkQueue) }
    }

    /**
     * Delete report pdfs from private storage
     *
     * @param queue self
     */
    private fun deleteCachedPdfs(queue: NetworkQueue) {
        try {
            val ctx = queue.depositModel.getAppContext()!!
            // list() returns null when the directory cannot be read, and the next line then throws
            // into the catch. Top-level entries of filesDir are listed here; the pdf subfolder is
            // scanned below.
            val list = ctx.filesDir.list()

            Objects.requireNonNull(list)

            for (filename in list) {
                // The check is case-insensitive and looks for ".PDF" anywhere in the name, so a
                // name like "a.pdf.tmp" also matches.
                if (filename.uppercase(Locale.getDefault()).contains(".PDF")) {
                    ctx.deleteFile(filename)
                }
            }

            // Downloaded reports are kept in the "pdf" subfolder.
            File(ctx.filesDir, "pdf").listFiles()?.forEach { file ->
                if (file.name.uppercase(Locale.getDefault()).contains(".PDF")) {
                    file.delete()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Notification that an asynchronous request has completed
     *
     * Decrements the number of pending operations.
     */
    fun onOperationFinished() {
        synchronized(NetworkQueue::class.java) {
            setPendingCount(getPendingCount() - 1)
        }
    }

    /**
     * Runs the callback once no operations are pending
     */
    protected fun drain(callback: Runnable) {
        // observeForever must be called on the main thread, so the wait is posted there. The
        // callback therefore also runs on the main thread.
        AppExecutors.getInstance().mainThread.execute { runWhenIdle(this@NetworkQueue, callback) }
    }

    private fun runWhenIdle(queue: NetworkQueue, callback: Runnable) {
        synchronized(NetworkQueue::class.java) {

            // observeForever delivers the current value straight away if one is set. If nothing is
            // pending, the callback runs at once.
            queue.pendingCountData.observeForever(object : Observer<Int> {

                override fun onChanged(value: Int) {
                    if (value <= 0) {
                        // The observer removes itself before running the callback, so each drain()
                        // call runs its callback at most once.
                        queue.pendingCountData.removeObserver(this)
                        callback.run()
                    }
                }
            })
        }
    }

    /**
     * Downloads a PDF on a background thread - see downloadPdfToFile private function
     *
     * @param strURL url of the PDF
     * @param callback NetworkQueueCallbackWithFile callback for response
     */
    fun fetchPdf(strURL: String, callback: NetworkQueueCallbackWithFile) {
        if (depositModel.isDebugLogging()) {
            Log.d("RDCFramework", String.format("NetworkQueue: getPDF %s", strURL))
        }

        appExecutors.networkIO.execute { downloadPdfToFile(this@NetworkQueue, strURL, callback) }
    }

    private fun downloadPdfToFile(
        queue: NetworkQueue,
        strURL: String,
        callback: NetworkQueueCallbackWithFile
    ) {
        try {
            var count: Int
            val data = ByteArray(1024 * 64)
            val ctx = queue.depositModel.getAppContext()

            val parts =  Regex("/").split(strURL, 0)

            var filename = "RDC_REPORT.pdf"

            // use the last non-empty part of the URL as the filename
            if (parts.isNotEmpty()) {
                for (it in parts.indices.reversed()) {
                    if (parts[it].isEmpty()) continue

                    filename = parts.get(it)
                    break
                }
            }

            // Reports are written to a "pdf" subfolder of filesDir. An existing file with the same
            // name is overwritten.
            val path = File(ctx!!.filesDir, "pdf")
            if (!path.exists()) {
                path.mkdir()
            }

            val destinationFile = File(path, filename)

            val downloadFile = URL(strURL).openConnection()
            val inputStream = BufferedInputStream(downloadFile.getInputStream())
            try {
                val outputStream = BufferedOutputStream(FileOutputStream(destinationFile))
                try {
                    while (true) {
                        count = inputStream.read(data)

                        // read() returns -1 at end of stream, which ends the copy.
                        if (count <= 0) {
                            break
                        }

                        outputStream.write(data, 0, count)
                    }
                } finally {
                    outputStream.close()
                }
            } finally {
                inputStream.close()
            }

            // Both callbacks run on the network IO thread.
            callback.onSuccess(destinationFile)
        } catch (ex: Exception) {
            ex.printStackTrace()
            callback.onError(ex)
        }
    }

    /*
    Callback for queued API operations
     */
    internal interface NetworkQueueCallback {
        fun onSuccess()
        fun onError(error: Exception)
    }
    /*
    as above, with added file
     */
    internal interface NetworkQueueCallbackWithFile {
        fun onSuccess(file: File)
        fun onError(error: Exception)
    }
    /*
    as above, with added json results object
     */
    internal interface NetworkQueueCallbackWithResults {
        fun onSuccess(json: JSONObject)
        fun onError(error: Exception)
    }

    /**
     * Increments the number of operations currently waiting for processing
     */
    fun onOperationStarted() {
        synchronized(NetworkQueue::class.java) {
            setPendingCount(getPendingCount() + 1)
        }
    }

    /**
     * Extracts and checks the certificate pin on the connection
     *
     * @param connection the connection to verify
     * @return true if a pin matches or pinning is not enforced
     */
    fun verifyCertificatePin(connection: HttpsURLConnection): Boolean {
        try {
            // if there are no pins then pinning is not enforced
            if (depositModel.getCertificatePins().isEmpty()) {
                return true
            }

            val now = Date()
            // Once the pin expiry is in the past, pinning is skipped and the connection is
            // accepted. A null expiry keeps pinning on.
            if (depositModel.getCertificatePinExpiry() != null && depositModel.getCertificatePinExpiry()!!.before(now)) {
                // pinning is not enforced once the pin expiry has passed
                Log.w(
                    "RDCFramework", String.format(
                        "Certificate validation: pinning check DISABLED due to expiry %s",
                        depositModel.getCertificatePinExpiry()
                    )
                )

                return true // skip pinning errors
            }

            val _host = connection.getURL().host
            val md = MessageDigest.getInstance("SHA-256")

            // The platform trust check runs first and returns the verified chain, so pins are
            // compared against that chain rather than the raw certificates the server sent. If it
            // throws, or if trustManagerExtensions was never set, the catch below returns false.
            for (cert in trustManagerExtensions!!.checkServerTrusted(
                Arrays.copyOf(
                    connection.serverCertificates,
                    connection.serverCertificates.size, Array<X509Certificate>::class.java
                ), "RSA", _host
            )
            ) {
                val encoded = cert.publicKey.encoded
                md.update(encoded, 0, encoded.size)
                // digest() resets the SHA-256 state, so each certificate's public key is hashed on
                // its own. The pin format is Base64 with no line breaks of the SHA-256 of the
                // encoded public key.
                val pinMatch = Base64.encodeToString(md.digest(), Base64.NO_WRAP)

                // A single match anywhere in the chain is enough to accept the connection.
                if (depositModel.getCertificatePins().contains(pinMatch)) {
                    if (depositModel.isDebugLogging()) {
                        Log.d("RDCFramework", String.format("NetworkQueue certificate pinning Ok %s", _host))
                    }

                    return true
                }
            }

            Log.e("RDCFramework", String.format("NetworkQueue certificate pinning violation %s", _host))
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        // the certificate doesn't match our pins
        return false
    }

    /**
     * Returns true if an item with the same id as the given item is being tracked,
     * false if not
     */
    fun hasPendingItem(item: DepositItem): Boolean {
        synchronized(NetworkQueue::class.java) {
            for (depositItem in pendingItems.values) {
                // Items are matched by item id rather than by guid, so any outstanding update for
                // the same item counts.
                if (depositItem.itemId == item.itemId) {
                    return true
                }
            }

            return false
        }
    }

    /**
     * Removes an item that was added with trackItemUpdate() from the pending list
     *
     * @param guid Guid of the runnable
     */
    fun removeTrackedItem(guid: UUID) {
        synchronized(NetworkQueue::class.java) {
            pendingItems.remove(guid)
        }
    }
}
