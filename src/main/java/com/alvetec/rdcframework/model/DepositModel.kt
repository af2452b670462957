package com.alvetec.rdcframework.model

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alvetec.rdcframework.AppExecutors
import com.alvetec.rdcframework.api.RDCDepositAccount
import com.alvetec.rdcframework.api.RDCDepositSubmitDelegate
import com.alvetec.rdcframework.model.DepositItem.ImageBitmapCallback
import com.alvetec.rdcframework.model.DepositItem.RDCImageType
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.rdcframework.network.NetworkQueue.NetworkQueueCallback
import com.alvetec.rdcframework.utility.VIPImageUtils
import com.alvetec.viplibrary.RearEndorsementTest.IURearEndorsement
import java.util.Date
import kotlin.math.abs

class DepositModel {
    /**
     * Needs appContext from initialize(); constructing the model first throws on the !! here.
     */
    private val database: RDCDatabase = RDCDatabase.getDatabase(appContext!!)
    private val depositDao: DepositDao = database.depositDao()
    private val depositItemDao: DepositItemDao = database.depositItemDao()
    private val depositHistoryDao: DepositHistoryDao = database.depositHistoryDao()

    private val pendingCount = MutableLiveData<Int>(0)
    private var serverUrl: String? = null
    private var registrationStatus = RDCRegistrationStatus.UNKNOWN
    private var singleItemMode = false
    private var memoEnabled = false
    private var showDepositLimitAlways = false
    private var alwaysShowCameraInstructions = false
    private var maxDepositAmount = 0.0
    private var registrationHtml: String? = null
    private var busy = false
    private var activityClass:Class<*>? = null
    private var submitDelegate: RDCDepositSubmitDelegate? = null
    private var clientId: String = ""
    private var testMode = true
    private var allowOverLimit = true
    private var endorsementUsabilityWarnings = true
    private var autoSelectAccount = true
    /**
     * Also needs appContext, for the same reason as the database.
     */
    private val keyStore = RDCKeyStore(appContext!!)

    private val accountsLiveData = MutableLiveData<ArrayList<RDCDepositAccount>>().apply {
        value = ArrayList<RDCDepositAccount>()
    }

    /**
     * -1 means no account is selected; out-of-range indexes are treated the same.
     */
    private val selectedAccountIndex = MutableLiveData<Int>(-1)
    private val selectedAccount = MutableLiveData<RDCDepositAccount?>()

    private var endorsementThreshold: Short = 100
    private var visionUrl: String? = null
    private var visionApiKey: String? = null
    private var debugLogging = false
    private var endorsementNames: ArrayList<String> = ArrayList<String>()
    private var endorsementTestResult: IURearEndorsement = IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED
    /**
     * 0 means no deposit id came back from the last commit, the value deleteDeposit restores.
     */
    private var committedDepositId: Long = 0
    private var depositDisposition: String? = null
    private var depositDispositionMessage: String? = null
    private val endpointUrls = HashMap<String, String>()
    private val certificatePins: ArrayList<String> = ArrayList()
    private var certificatePinExpiry: Date? = null

    /**
     * CARUsability marks a mismatch between the entered amount and the CAR amount, compared as
     * exact doubles. Equal amounts remove it. Differing amounts add it only when both are above
     * zero, so amount 125.00 with CAR 0 leaves the list as it is, while 125.00 with CAR 152.00
     * adds it once.
     */
    fun applyCarUsability(item: DepositItem) {
        // If they are equal, remove the CARUsability result
        if (item.amount == item.amountCAR) {
            item.getFrontResultsList().remove("CARUsability")
        } else if (item.amountCAR > 0 && item.amount > 0 && !item.getFrontResultsList().contains("CARUsability")) {
            item.addFrontResult("CARUsability")
        }
    }

    /**
     * Insert a new blank item into the deposit.
     */
    fun addItem(deposit: Deposit) {
        val selectedAccount = selectedAccount.value
        if (selectedAccount != null) {
            if (this.debugLogging) {
                Log.d("RDCFramework", String.format("DepositModel: addItem %d", deposit.depositId))
            }

            AppExecutors.getInstance().diskIO.execute {
                val items = deposit.items
                if (items != null) {
                    // The list must be non-empty. The new id is the last entry's id plus one, so a
                    // last id of 3 gives 4. It relies on the last entry holding the highest id.
                    val nextItemId = items[items.size - 1].itemId + 1
                    depositItemDao!!.createItem(
                        selectedAccount.member,
                        nextItemId
                    )
                }
            }
        }
    }

    /**
     * Save the changes of an item to the database in the background
     */
    fun updateDepositItem(item: DepositItem, updateType: RDCDepositItemUpdateOperationType) {
        // The item is read only when the task runs, so changes made to it after this call but
        // before then are saved as well.
        AppExecutors.getInstance().diskIO.execute {
            if (this.debugLogging) {
                Log.d("RDCFramework", String.format("DepositModel: updateDepositItem %s %d / %.2f F %dx%d B %dx%d",
                    updateType.toString(), item.itemId, item.amount,
                    item.widthFront, item.heightFront, item.widthBack, item.heightBack))
            }

            // Save only the fields covered by the update type
            when (updateType) {
                // Both types write amount, CAR amount, MICR fields and front results; the image
                // bytes are not touched.
                RDCDepositItemUpdateOperationType.FRONTIMAGEONLY,
                RDCDepositItemUpdateOperationType.AMOUNTONLY -> {
                    depositItemDao!!.updateItemDetails(
                        item.member, item.itemId, item.amount, item.amountCAR, item.micrAuxOnUs, item.micrRouting, item.micrField4,
                        item.micrAccount, item.micrTrancode,
                        ResultsConverters.joinList(item.getFrontResultsList())
                    )
                }

                RDCDepositItemUpdateOperationType.BACKIMAGEONLY -> {
                    depositItemDao!!.updateBackResults(
                        item.member, item.itemId, ResultsConverters.joinList(item.getBackResultsList()))
                }

                RDCDepositItemUpdateOperationType.ALL -> {
                    depositItemDao!!.updateItems(item)
                }

                else -> {}
            }
        }
    }

    /**
     * Attempts to edit the amount of a deposit item
     */
    fun updateDepositItemAmount(deposit: Deposit?, item: DepositItem, amount: Double) {
        if (debugLogging) {
            Log.d("RDCFramework", String.format("DepositModel: updateDepositItemAmount %.2f --> %.2f", item.amount, amount))
        }

        // If the amount hasn't changed, there's no reason to send it
        if (item.amount == amount) {
            return;
        }

        // The new amount goes on a separate item, so item itself keeps its old amount here. The
        // results lists are passed as the getters return them.
        val itemChange = DepositItem(item.member, item.itemId, item.amount, item.amountCAR, item.frontHash, item.widthFront, item.heightFront,
            item.backHash, item.widthBack, item.heightBack,
            item.getFrontResultsList(),
            item.getBackResultsList())
        itemChange.amount = amount

        // Add or remove CARUsability result if the amounts don't match
        applyCarUsability(itemChange)

        // Update the local database first, the result of the network update is ignored
        val updateType = RDCDepositItemUpdateOperationType.AMOUNTONLY;
        // Both the local write and the network send are queued, so neither waits for the other to
        // finish.
        updateDepositItem(itemChange, updateType)

        // Send the change to the server
        val networkQueue = NetworkQueue.getOrCreate()
        // deposit must be non-null here. Errors from the send are dropped, and the local row keeps
        // the new amount either way.
        networkQueue.sendDepositItemUpdate(deposit!!, itemChange, updateType, object : NetworkQueueCallback {
            override fun onSuccess() {}
            override fun onError(error: Exception) {}
        })
    }

    /**
     * Save the deposit record in the background
     */
    fun updateDeposit(deposit: Deposit) {
        AppExecutors.getInstance().diskIO.execute {
            if (this.debugLogging) {
                Log.d("RDCFramework", String.format("DepositModel: updateDeposit %d", deposit.depositId))
            }

            // Update the DAO object
            val depBase = deposit.depositBase
            if (depBase != null) {
                depositDao!!.update(depBase)
            }
        }
    }

    /**
     * Save the back side images of an item and their size and hash
     */
    fun storeItemImages(item: DepositItem, bwImage: ByteArray?, colorImage: ByteArray?) {
        // Width, height and hash come from the bw image only; the color bytes are stored
        // unchanged. A null bw image saves 0x0 and an empty hash.
        AppExecutors.getInstance().diskIO.execute {
            var width = 0
            var height = 0
            var hash = ""
            if (bwImage != null) {
                var options = BitmapFactory.Options()
                // Only the header is decoded; outWidth and outHeight are -1 if the bytes cannot be
                // decoded.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bwImage, 0, bwImage.size, options)
                width = options!!.outWidth
                height = options!!.outHeight
                hash = VIPImageUtils.md5Base64(bwImage)
            }

            // Update the data model with the image info
            item.widthBack = width
            item.heightBack = height

            // Save the item to the database
            depositItemDao!!.saveBackSide(
                item.member,
                item.itemId,
                bwImage,
                colorImage,
                hash,
                width,
                height
            )
        }
    }

    /**
     * Replace the accounts collection
     *
     * @param accounts Collection of account objects
     */
    fun setAccounts(accounts: ArrayList<RDCDepositAccount>) {
        // LiveData setValue must run on the main thread.
        accountsLiveData!!.value = accounts
    }

    /**
     * Store the expected endorsement names
     */
    fun setEndorsementNames(names: ArrayList<String>) {
        // The caller's list is kept as is, so later changes to it show through getEndorsementNames().
        endorsementNames = names
    }

    /**
     * Reset accounts
     */
    fun resetSelection() {
        // The list is cleared in place, so observers of accountsLiveData are not notified of it.
        this.accountsLiveData!!.value?.clear()
        setSelectedAccountIndex(-1)
    }

    /**
     * Replace the DepositHistory collection
     *
     * @param depositHistoryList A new DepositBase list
     */
    fun replaceDepositHistory(depositHistoryList: List<DepositHistory>) {
        // The delete and insert are not in one transaction. With no selected account or a null
        // member, old rows stay and the new ones are added to them.
        AppExecutors.getInstance().diskIO.execute() {
            val selectedAccount = this.selectedAccount.value
            if (selectedAccount != null) {
                val member = selectedAccount.member
                if (member != null) {
                    depositHistoryDao!!.deleteByMember(member)
                }
            }
            depositHistoryDao!!.insertAll(depositHistoryList)
        }
    }

    /**
     * Return the expected endorsement names
     *
     * @return List of endorsement names
     */
    fun getEndorsementNames(): ArrayList<String> {
        return endorsementNames
    }

    /**
     * Set the certificate pin expiry date
     */
    fun setCertificatePinExpiry(date: Date?) {
        this.certificatePinExpiry = date
    }

    /**
     * Return the certificate pin expiry date
     */
    fun getCertificatePinExpiry(): Date? {
        return certificatePinExpiry
    }

    /**
     * Set the currently selected account
     *
     * @param newValue Account index
     */
    fun setSelectedAccountIndex(newValue: Int) {
        if (this.debugLogging) {
            Log.d("RDCFramework", String.format("DepositModel: setSelectedAccountIndex %d->%d",
                this.selectedAccountIndex.value, newValue))
        }

        val oldValue = this.selectedAccountIndex.value
        if (oldValue != null) {
            // A repeated index returns at once, even if the account list behind it has changed, so
            // the same index never refreshes selectedAccount.
            if (newValue == oldValue) {
                // No change
                return;
            }
        }

        val oldAccount = this.selectedAccount.value
        this.selectedAccountIndex!!.value = (newValue)
        // An index outside the account list, including -1, clears the selected account and sends
        // no registration query.
        if (newValue < 0 || newValue >= (accountsLiveData.value?.size ?: 0)) {
            this.selectedAccount!!.value = null
        } else {
            val account = this.accountsLiveData.value!!.get(newValue)
            this.selectedAccount!!.value = account
            // The last chosen account number is kept in the key store so it survives a new model
            // instance.
            keyStore.putSetting("settings.deposit.lastAccount", account.account)

            // Send a registration query if the account member number has changed
            // or the profile number has changed
            if (oldAccount != null && oldAccount.member == account.member &&
                (oldAccount.profile == null
                        || account.profile == null
                        || oldAccount.profile == account.profile)) {
                // Only send the registration query if we have not already registered for this account
                if (this.registrationStatus == RDCRegistrationStatus.REGISTERED) {
                    return
                }
            }

            if (this.debugLogging) {
                Log.d("RDCFramework", String.format("DepositModel: setSelectedAccountIndex member=%s sendRegistrationQuery", account.member))
            }
            NetworkQueue.getOrCreate().sendRegistrationQuery(null)
        }
    }

    /**
     * Create a new deposit for the selected member
     */
    fun createDepositForSelectedAccount() {
        // The account is read now, on the calling thread, so the deposit belongs to it even if the
        // selection changes before the task runs.
        val selectedAccount = this.selectedAccount.value
        if (selectedAccount == null) {
            return
        }

        // Save the deposit record in a background task
        AppExecutors.getInstance().diskIO.execute() {

            // Use a transaction for this operation
            database!!.runInTransaction() {
                if (this.debugLogging) {
                    Log.d("RDCFramework", String.format("DepositModel: insertDeposit creating deposit for %s", selectedAccount.member))
                }

                // Create an empty Deposit record
                val depBase = DepositBase(
                    selectedAccount.member, 0, null, null,
                    "", ""
                )
                // Deposit and first item are written in one transaction, so either both exist or
                // neither does. Numbering starts at 1, and addItem continues from the last id.
                depositDao!!.insert(depBase)

                // Add a blank item for entry 1
                depositItemDao!!.createItem(
                    selectedAccount.member, 1
                )
            }
        }
    }

    /**
     * Fetch the number of history items for this deposit and member.
     */
    fun updateHistoryCountAsync(
        account: RDCDepositAccount,
        depositId: Long
    ) {
        AppExecutors.getInstance().diskIO.execute() {
            val mHistoryCount = depositHistoryDao!!.countByMemberAndDepositId(account.member, depositId)
        }
    }

    /**
     * Delete a deposit item.  If this is the only item in the deposit,
     * reset it, otherwise remove it from the deposit.
     */
    fun deleteDepositItem(
        deposit: Deposit,
        item: DepositItem,
        completion: CompletionHandler
    ) {
        // completion runs on the disk thread on every path, including a null item list where
        // nothing changes.
        AppExecutors.getInstance().diskIO.execute() {
            // If the deposit only contains one item, reset it.  Otherwise, remove the item
            val items = deposit.items
            if (items == null) {
                completion.onComplete()
                return@execute
            }

            var size = items.size
            if (size > 1) {
                // Multiple items, remove this item from the deposit
                depositItemDao!!.deleteItems(item)
                completion.onComplete()
            } else {
                if (this.debugLogging) {
                    Log.d("RDCFramework", String.format("DepositModel: deleteDepositItem %d use resetDepositItem()", item.itemId))
                }

                // Only one item in the deposit, reset this item
                depositItemDao!!.deleteItemAndImages(
                    item.member, item.itemId
                )
                completion.onComplete()
            }
        }
    }

    /**
     * Set the endorsement usability warnings flag
     */
    fun setEndorsementUsabilityWarnings(status: Boolean) {
        endorsementUsabilityWarnings = status
    }

    /**
     * Return the endorsement usability warnings flag
     */
    fun isEndorsementUsabilityWarnings(): Boolean {
        return endorsementUsabilityWarnings
    }

    /**
     * Set the single item mode flag
     */
    fun setSingleItemMode(singleItem: Boolean) {
        singleItemMode = singleItem
    }

    /**
     * Return the single item mode flag
     */
    fun isSingleItemMode(): Boolean {
        return singleItemMode
    }

    /**
     * Set current process running indicator
     */
    fun setBusy(isBusy: Boolean) {
        this.busy = isBusy
    }

    /**
     * Return the busy status
     *
     * @return Bool true if busy
     */
    fun isBusy(): Boolean {
        return busy
    }

    /**
     * Set a flag indicating if the deposit memo is enabled
     */
    fun setMemoEnabled(status: Boolean) {
        this.memoEnabled = status
    }

    /**
     * Return the memo enabled status
     */
    fun isMemoEnabled(): Boolean {
        return memoEnabled
    }

    /**
     * Set a flag indicating if the deposit limit is always shown.
     */
    fun setShowDepositLimitAlways(status: Boolean) {
        this.showDepositLimitAlways = status
    }

    /**
     * Return the show deposit limit always status
     */
    fun isShowDepositLimitAlways(): Boolean {
        return showDepositLimitAlways
    }

    /**
     * Set the result from the endorsement test.
     */
    fun setEndorsementTestResult(result: IURearEndorsement) {
        this.endorsementTestResult = result
    }

    /**
     * Get the result from the endorsement test
     */
    fun getEndorsementTestResult(): IURearEndorsement {
        return endorsementTestResult
    }

    /**
     * Set the auto select account flag
     */
    fun setAutoSelectAccount(status: Boolean) {
        this.autoSelectAccount = status
    }

    /**
     * Return the auto select account status
     */
    fun isAutoSelectAccount(): Boolean {
        return autoSelectAccount
    }

    /**
     * Return the activity class
     */
    fun getActivityClass(): Class<*>? {
        return activityClass
    }

    /**
     * Return the server URL
     */
    fun getServerUrl(): String? {
        return serverUrl
    }

    /**
     * Set the server URL
     */
    fun setServerUrl(serverUrl: String?) {
        this.serverUrl = serverUrl
    }

    /**
     * Set the client id
     */
    fun setClientId(clientId: String) {
        this.clientId = clientId
    }

    /**
     * Set the max deposit amount
     *
     * @param maxAmount
     */
    fun setMaxDepositAmount(maxAmount: Double) {
        maxDepositAmount = maxAmount
    }

    /**
     * Return the max deposit amount
     *
     * @return Double
     */
    fun getMaxDepositAmount(): Double {
        return maxDepositAmount
    }

    /**
     * Set the always show camera instructions flag
     */
    fun setAlwaysShowCameraInstructions(status: Boolean) {
        this.alwaysShowCameraInstructions = status
    }

    /**
     * Return the always show camera instructions status
     */
    fun isAlwaysShowCameraInstructions(): Boolean {
        return alwaysShowCameraInstructions
    }

    /**
     * Set the registration HTML text.
     */
    fun setRegistrationHtml(registrationHtml: String?) {
        this.registrationHtml = registrationHtml
    }

    /**
     * Return the registration HTML text.
     */
    fun getRegistrationHtml(): String? {
        return this.registrationHtml
    }

    /**
     * Set debug logging status.
     */
    fun setDebugLogging(status: Boolean) {
        debugLogging = status
    }

    /**
     * Return the current debug logging status
     */
    fun isDebugLogging(): Boolean {
        return debugLogging
    }

    /**
     * Record the Vision API key from the registration settings
     */
    fun setVisionApiKey(apiKey: String?) {
        visionApiKey = apiKey
    }

    /**
     * Return the Vision API key from the registration settings
     */
    fun getVisionApiKey(): String? {
        return visionApiKey
    }

    /**
     * Set the Vision API URL
     */
    fun setVisionUrl(url: String?) {
        visionUrl = url
    }

    /**
     * Return the Vision API URL
     */
    fun getVisionUrl(): String? {
        return visionUrl
    }

    /**
     * Set the depositId returned by the last deposit commit
     */
    fun setCommittedDepositId(depositId: Long) {
        this.committedDepositId = depositId
    }

    /**
     * Return the depositId returned by the last deposit commit
     */
    fun getCommittedDepositId(): Long {
        return committedDepositId
    }

    /**
     * Set the disposition returned by the last deposit commit
     */
    fun setDepositDisposition(disposition: String?) {
        depositDisposition = disposition
    }

    /**
     * Return the disposition of the last deposit commit or null if none was received
     */
    fun getDepositDisposition(): String? {
        return depositDisposition
    }

    /**
     * Set the disposition message returned by the last deposit commit
     */
    fun setDepositDispositionMessage(message: String?) {
        depositDispositionMessage = message
    }

    /**
     * Return the disposition message of the last deposit commit or null if none was received
     */
    fun getDepositDispositionMessage(): String? {
        return depositDispositionMessage
    }

    /**
     * Remove all deposits and deposit history.
     */
    fun clearHistory() {
        // The catch covers only queueing the task; exceptions inside the task are not caught here.
        try {
            AppExecutors.getInstance().diskIO.execute() {
                // Removes deposits and history for all members, not just the selected account.
                depositDao!!.deleteAll()
                depositHistoryDao!!.deleteAll()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets the cached registration status for the current account.
     *
     * @param status
     */
    fun setRegistrationStatus(status: RDCRegistrationStatus) {
        this.registrationStatus = status
    }

    /**
     * Return the cached registration status for the current account.
     *
     * @return RegistrationStatus enum
     */
    fun getRegistrationStatus(): RDCRegistrationStatus {
        return registrationStatus
    }

    /**
     * Return the RDCKeyStore
     */
    fun getKeyStore(): RDCKeyStore {
        return keyStore
    }

    /**
     * Return a given endpoint path
     *
     * @param key Settings key
     * @return String
     */
    fun getEndpointUrl(key: String): String? {
        // Returns null for any key not set in init.
        return endpointUrls[key]
    }

    /**
     * Set the test mode flag (requests send mode "test" instead of "prod")
     */
    fun setTestMode(status: Boolean) {
        this.testMode = status
    }

    /**
     * Return the testMode status
     */
    fun isTestMode(): Boolean {
        return testMode
    }

    /**
     * Set whether deposits over the maximum amount are allowed
     */
    fun setAllowOverLimit(status: Boolean) {
        this.allowOverLimit = status
    }

    /**
     * Return the allowOverLimit status
     */
    fun isAllowOverLimit(): Boolean {
        return allowOverLimit
    }

    /**
     * Set the endorsement test threshold.
     */
    fun setEndorsementThreshold(threshold: Short) {
        this.endorsementThreshold = threshold
    }

    /**
     * Return the endorsementThreshold
     */
    fun getEndorsementThreshold(): Short {
        return endorsementThreshold
    }

    fun getSelectedAccountLiveData(): LiveData<RDCDepositAccount?> {
        return selectedAccount
    }

    fun getSelectedAccount(): MutableLiveData<RDCDepositAccount?> {
        return selectedAccount
    }

    fun getSelectedAccountIndex(): LiveData<Int> {
        return selectedAccountIndex
    }

    fun getPendingCount(): MutableLiveData<Int> {
        return pendingCount
    }

    fun getAccountsData(): LiveData<ArrayList<RDCDepositAccount>> {
        return accountsLiveData
    }

    fun getAppContext(): Context? {
        return appContext
    }

    fun getCertificatePins(): ArrayList<String> {
        return certificatePins
    }

    fun getSubmitDelegate(): RDCDepositSubmitDelegate? {
        return submitDelegate
    }

    fun updateItemImages(item: DepositItem, frontBw: ByteArray?, frontColor: ByteArray?) {
        AppExecutors.getInstance().diskIO.execute {
            var options: BitmapFactory.Options?
            var width = 0
            var height = 0
            var hash = ""

            // With no front image, width and height stay 0 and an empty hash is saved, so any back
            // image at least 80 wide or 100 high counts as out of scale.
            if (frontBw != null) {
                options = BitmapFactory.Options()
                options!!.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(frontBw, 0, frontBw.size, options)
                width = options!!.outWidth
                height = options!!.outHeight
                hash = VIPImageUtils.md5Base64(frontBw)
            }

            // Flags the back as OutOfScale when a back image already has dimensions and differs
            // from this front by at least 100 pixels in height or 80 in width. For example, back
            // 1200x550 against front 1200x660 differs by 110 in height and is flagged. It is added
            // only while the back results list is empty, so it never appears twice but is skipped
            // once other back results exist.
            if (item.hasBackDimensions()
                && (abs((item.heightBack - height).toDouble()) >= 100 ||
                        abs((item.widthBack - width).toDouble()) >= 80)
            ) {
                if (item.getBackResultsList().size == 0) {
                    item.addBackResult("OutOfScale")
                }
            }

            item.widthFront = width
            item.heightFront = height


            // Save the item to the database
            depositItemDao!!.saveFrontSide(
                item.member,
                item.itemId,
                frontBw,
                frontColor,
                hash,
                width,
                height,
                ResultsConverters.joinList(item.getFrontResultsList())
            )
        }
    }

    /**
     * Reads on the calling thread, with the same type-to-query mapping as getItemImage.
     */
    fun getItemImageBytes(item: DepositItem, type: RDCImageType): ByteArray? {
        return when(type) {
            RDCImageType.FRONTBW -> {
                depositItemDao!!.getBwFrontImage(item.member, item.itemId)
            }

            RDCImageType.FRONTCOLOR -> {
                depositItemDao!!.getColorFrontImage(item.member, item.itemId)
            }

            RDCImageType.BACKBW -> {
                depositItemDao!!.getBwBackImage(item.member, item.itemId)
            }

            RDCImageType.BACKCOLOR -> {
                depositItemDao!!.getColorBackImage(item.member, item.itemId)
            }
        }
    }

    fun getItemImage(
        item: DepositItem,
        type: RDCImageType,
        thumbWidth: Int,
        callback: ImageBitmapCallback?
    ) {
        AppExecutors.getInstance().diskIO.execute {
            var imageBytes: ByteArray? = null

            when(type) {
                RDCImageType.FRONTBW -> {
                    imageBytes = depositItemDao!!.getBwFrontImage(item.member, item.itemId)
                }

                RDCImageType.FRONTCOLOR -> imageBytes =
                    depositItemDao!!.getColorFrontImage(item.member, item.itemId)

                RDCImageType.BACKBW -> imageBytes =
                    depositItemDao!!.getBwBackImage(item.member, item.itemId)

                RDCImageType.BACKCOLOR -> imageBytes =
                    depositItemDao!!.getColorBackImage(item.member, item.itemId)
            }

            var bitmap: Bitmap? = null
            if (imageBytes != null) {
                // A thumbWidth of zero or less decodes the full image; anything larger uses the
                // sampled decode.
                if (thumbWidth <= 0) {
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                } else {
                    bitmap = VIPImageUtils.decodeSampledBitmap(imageBytes, thumbWidth)
                }
            }

            // The callback runs on the main thread and may get null when no bytes are stored or
            // decoding fails. With a null callback the image is still read and then discarded.
            if (callback != null) {
                AppExecutors.getInstance().mainThread.execute {
                    callback.onBitmapReady(bitmap)
                }
            }
        }
    }

    fun getDepositsForAccount(depositAccount: RDCDepositAccount): LiveData<Deposit?> {
        return depositDao!!.getByMember(depositAccount.member)
    }

    fun getItemsForAccount(depositAccount: RDCDepositAccount): LiveData<List<DepositItem>?> {
        return depositItemDao!!.observeItems(depositAccount.member)
    }

    fun getHistoryForAccount(depositAccount: RDCDepositAccount): LiveData<List<DepositHistory>> {
        return depositHistoryDao!!.getByMember(depositAccount.member)
    }

    fun deleteDeposit(deposit: Deposit) {
        try {
            // The logging flag is read from the current singleton, which after resetInstance may
            // not be this object.
            val instance = getInstance()
            AppExecutors.getInstance().diskIO.execute {
                if (instance.isDebugLogging()) {
                    Log.d("RDCFramework",
                        String.format("DepositModel: deleteDeposit %s", deposit.depositBase?.member)
                    )
                }
                val depBase = deposit.depositBase
                if (depBase != null) {
                    // Deletes every deposit of the member, not just this one.
                    depositDao!!.deleteByMember(depBase.member)
                }
            }

            // The status fields are cleared on the calling thread straight away, before the queued
            // delete runs.
            synchronized(DepositModel::class.java) {
                // Clear status fields
                setCommittedDepositId(0)
                setDepositDisposition(null)
                setDepositDispositionMessage(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Enum values for statuses
    @Keep
    enum class RDCRegistrationStatus {
        UNKNOWN,  // Haven't checked status yet this session
        DISABLED,  // Feature disabled
        REGISTERED,  // User registered with the account (or doesn't need to register)
        PENDING,  // Registration application completed, still waiting for login activation
        UNREGISTERED // User needs to register for this account
    }

    interface CompletionHandler {
        fun onComplete()
    }


    companion object {
        private var instance: DepositModel? = null
        private var appContext: Context? = null

        /**
         * Returns the same object on every call until resetInstance clears it; the first call
         * builds it.
         */
        fun getInstance(): DepositModel {
            synchronized(DepositModel::class.java) {
                // appContext must be set with initialize() before the first instance is created
                if ( instance == null) {
                    instance = DepositModel()
                }
            }
            return instance!!
        }

        /**
         * Clear out the static instance of this object and reset its account state.
         */
        fun resetInstance() {
            // Clearing the selection sets LiveData values directly, so this must run on the main
            // thread. clearHistory queues a delete of every deposit and history row, which may
            // finish after the new instance exists. Holders of the old model keep using it.
            synchronized(DepositModel::class.java) {
                val model = instance
                if (model != null) {
                    // Clear the account selection
                    model.clearHistory()
                    model.setRegistrationStatus(RDCRegistrationStatus.UNKNOWN)
                    model.setSelectedAccountIndex(-1)
                    model.accountsLiveData.value?.clear()
                }

                setInstance(null)
            }
        }


        /**
         * Called by DepositHistoryActivity as it starts; the model keeps nothing of it.
         */
        fun registerActivity(activity: Activity) {}

        fun initialize(context: Context) {
            synchronized(DepositModel::class.java) {
                // Only the application context is kept, so a passed Activity is not retained by
                // the singleton.
                setAppContext(context.applicationContext)
            }
        }

        /**
         * Gives ClearHistoryRunnable access to the private history DAO.
         */
        fun getDepositHistoryDao(model: DepositModel): DepositHistoryDao {
            return model.depositHistoryDao
        }

        private fun setAppContext(context: Context?) {
            appContext = context
        }

        private fun setInstance(instance: DepositModel?) {
            this.instance = instance
        }
    }

    enum class RDCImageSide{
        FRONT,
        BACK,
    }

    /**
     * Kotlin runs initializers in source order, so endpointUrls is already built when this block
     * runs at the end.
     */
    init {
        // Default endpoint URLs
        endpointUrls["RDC_SETTING_URL_REGISTRATION_QUERY"] = "rdc/api/v2/dep_regquery.ashx"
        endpointUrls["RDC_SETTING_URL_GET_EUA"] = "rdc/api/v2/dep_reggeteua.ashx"
        endpointUrls["RDC_SETTING_URL_REGISTRATION_ACCEPT"] = "rdc/api/v2/dep_regaccept.ashx"
        endpointUrls["RDC_SETTING_URL_DEPOSIT_INIT"] = "rdc/api/v2/dep_init.ashx"
        endpointUrls["RDC_SETTING_URL_DEPOSIT_ITEM_UPDATE"] = "rdc/api/v2/dep_item_update.ashx"
        endpointUrls["RDC_SETTING_URL_DEPOSIT_ITEM_DELETE"] = "rdc/api/v2/dep_item_delete.ashx"
        endpointUrls["RDC_SETTING_URL_DEPOSIT_DELETE"] = "rdc/api/v2/dep_submitqueuedelete.ashx"
        endpointUrls["RDC_SETTING_URL_DEPOSIT_COMMIT"] = "rdc/api/v2/dep_commit.ashx"
        endpointUrls["RDC_SETTING_URL_HISTORY_QUERY"] = "rdc/api/v2/dep_historyaudit.ashx"
        endpointUrls["RDC_SETTING_URL_REVIEW_REPORT"] = "rdc/api/v2/dep_reviewreport.ashx"
        endpointUrls["RDC_SETTING_URL_REVIEW_DELETE"] = "rdc/api/v2/dep_reviewdelete.ashx"
        endpointUrls["RDC_SETTING_URL_HISTORY_REPORT"] = "rdc/api/v2/dep_historyreport.ashx"
        endpointUrls["RDC_SETTING_URL_DELETED_DEPOSIT_REPORT"] = "rdc/api/v2/dep_deletereport.ashx"
    }

}
