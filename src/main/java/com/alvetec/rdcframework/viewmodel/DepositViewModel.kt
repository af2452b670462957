/*
 * Backs the deposit screen: it exposes the selected account's deposit, its items, a selected item
 * index and label strings built from them, and it forwards add and delete actions to the model.
 * deposit and depositItems are built lazily by switchMap over the model's selected account, so
 * they follow account changes. addItem, deleteDepositItem, getDepositTotals and getItemCountLabel
 * dereference deposit with !!, so getDeposit must be called first. For a valid account, deletes go
 * through NetworkQueue, and the model changes only after a success callback; errors are ignored.
 */
package com.alvetec.rdcframework.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.api.RDCDepositAccount
import com.alvetec.rdcframework.dialogs.Tooltip
import com.alvetec.rdcframework.model.Deposit
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.rdcframework.utility.EventManager
import com.alvetec.rdcframework.views.UISchema

class DepositViewModel : ViewModel() {
    private var depositItems: LiveData<List<DepositItem>?>? = null
    private var itemCountText: MediatorLiveData<String>? = null
    /**
     * Requires a loaded deposit; the event is sent and the tooltip preference cleared before the
     * model adds the item.
     */
    fun addItem() {
        EventManager.sendEvent(EventManager.RDCUserEvents.addItem)
        val model: DepositModel = DepositModel.getInstance()
        Tooltip.clearPreference(model.getAppContext(), "settings.deposit.showAddItemTooltip")
        model.addItem(deposit!!.value!!)
    }

    /**
     * Returns quietly when no deposit is loaded. With no account, an invalid account or a
     * depositId of 0 or less, the deposit is removed from the model without a network call.
     * Otherwise the model is changed only after the server reports success.
     */
    fun deleteDeposit() {
        val d: Deposit? = deposit?.value
        if (d == null) return
        val model: DepositModel = DepositModel.getInstance()
        val depositAccount: RDCDepositAccount? = model.getSelectedAccount().value
        if (model.isDebugLogging()) {
            Log.d(
                "RDCFramework",
                String.format("DepositViewModel: deleteDeposit %d", deposit!!.value!!.depositId)
            )
        }
        if (depositAccount == null || depositAccount.isValid() == false || deposit!!.value!!
                .depositId <= 0
        ) {
            model.deleteDeposit(deposit!!.value!!)
        } else {
            val q: NetworkQueue = NetworkQueue.getOrCreate()
            q.sendDepositDelete(deposit!!.value!!, object : NetworkQueue.NetworkQueueCallback {
                override fun onSuccess() {
                    if (model.isDebugLogging()) {
                        Log.d(
                            "RDCFramework",
                            String.format(
                                "DepositViewModel: deleteDeposit success %d",
                                deposit!!.value!!.depositId
                            )
                        )
                    }
                    // deposit is read again when the callback runs, so this removes whichever
                    // deposit is current at that moment, not the captured d.
                    model.deleteDeposit(deposit!!.value!!)
                }

                override fun onError(exception: Exception) {
                }
            })
        }
    }

    /**
     * Needs both a deposit value and a selected account, or it does nothing. Removing the only
     * remaining item deletes the whole deposit instead.
     */
    fun deleteDepositItem(depositItem: DepositItem) {
        val model: DepositModel = DepositModel.getInstance()
        val depositAccount: RDCDepositAccount? =
            model.getSelectedAccountLiveData().value
        if (deposit!!.value == null || depositAccount == null) return
        if (model.isDebugLogging()) {
            Log.d(
                "RDCFramework",
                String.format("DepositViewModel: deleteDepositItem %d", depositItem.itemId)
            )
        }
        if (deposit!!.value!!.items!!.size == 1) {
            deleteDeposit()
            return
        }
        // The index is captured before deletion so the completion can compare it with the shrunken
        // list. Example: three items with index 2 deleted leaves size 2, and 2 >= 1 moves the
        // selection to 1. Deleting index 0 of three gives 0 >= 1, false, so index 0 stays and now
        // shows the former second item.
        val deletedIndex = getSelectedIndex().value!!
        val completion: DepositModel.CompletionHandler =
            object : DepositModel.CompletionHandler {
                override fun onComplete() {
                    if (model.isDebugLogging()) {
                        Log.d(
                            "RDCFramework",
                            String.format(
                                "DepositViewModel: deleteDepositItem completion handler %d deletedIndex=%d #items=%d",
                                depositItem.itemId,
                                deletedIndex,
                                deposit!!.value!!.items!!.size
                            )
                        )
                    }
                    if (deletedIndex >= deposit!!.value!!.items!!.size - 1) {
                        // postValue is used, so the new index is applied later on the main thread
                        // rather than right away.
                        postSelectedIndex(deletedIndex - 1)
                    }
                }
            }
        // An invalid account skips the server and removes the item from the model directly.
        if (!depositAccount.isValid()) {
            getDeposit()?.value?.let {
                model.deleteDepositItem(it, depositItem, completion)
            }
        } else {
            if (model.isDebugLogging()) {
                Log.d(
                    "RDCFramework",
                    String.format(
                        "DepositViewModel: NetworkQueue sendDepositItemDelete %d",
                        depositItem.itemId
                    )
                )
            }
            val q: NetworkQueue = NetworkQueue.getOrCreate()
            q.sendDepositItemDelete(
                deposit!!.value, depositItem, object : NetworkQueue.NetworkQueueCallback {
                    override fun onSuccess() {
                        if (model.isDebugLogging()) {
                            Log.d(
                                "RDCFramework",
                                String.format(
                                    "DepositViewModel: deleteDepositItem calling DepositModel.deleteDepositItem %d",
                                    depositItem.itemId
                                )
                            )
                        }
                        getDeposit()?.value?.let {
                            model.deleteDepositItem(it, depositItem, completion)
                        }
                    }

                    override fun onError(exception: Exception) {
                    }
                }
            )
        }
    }

    /**
     * An index past the end is clamped to the last item through setSelectedIndex, which needs the
     * main thread. Because setValue is synchronous, the read below already sees the new index.
     * Example: index 4 with 3 items sets 2 and returns items[2]; an empty list returns null.
     */
    val currentItem: DepositItem?
        get() {
            val items = getDepositItems()!!.value
            if (items == null || selectedIndex!!.value == null) return null
            if (selectedIndex.value!! >= items.size) {
                Log.w(
                    "RDCFramework",
                    String.format(
                        "DepositViewModel: getCurrentItem INDEX OUT OF RANGE %d/%d",
                        selectedIndex.value, items.size
                    )
                )
                if (items.size <= 0) return null
                setSelectedIndex(items.size - 1)
            }
            return items[selectedIndex.value!!]
        }
    private var deposit: LiveData<Deposit?>? = null
    fun getDeposit(): LiveData<Deposit?>? {
        if (deposit == null) {
            val model: DepositModel = DepositModel.getInstance()
            // A null account gives switchMap no source, so deposit stops following the previous
            // account's deposits.
            deposit = model.getSelectedAccount().switchMap { depositAccount ->
                if (model.isDebugLogging()) {
                    Log.d(
                        "RDCFramework",
                        String.format(
                            "DepositViewModel: deposit switchMap apply depositAccount.member=%s",
                            if (depositAccount == null) "null" else depositAccount.member
                        )
                    )
                }
                if (depositAccount != null) model.getDepositsForAccount(depositAccount) else null
            }
        }
        return deposit
    }

    fun getDepositItems(): LiveData<List<DepositItem>?>? {
        if (depositItems == null) {
            val model: DepositModel = DepositModel.getInstance()
            depositItems = model.getSelectedAccount().switchMap { depositAccount ->
                if (model.isDebugLogging()) {
                    Log.d(
                        "RDCFramework",
                        String.format(
                            "DepositViewModel: depositIItems switchMap apply depositAccount.member=%s",
                            if (depositAccount == null) "null" else depositAccount.member
                        )
                    )
                }
                // The same switchMap pattern as getDeposit, but over the account's item list.
                if (depositAccount != null) model.getItemsForAccount(depositAccount) else null
            }
        }
        return depositItems
    }

    /**
     * Each call builds a new mapped LiveData; nothing is cached. Text is pluralised by item count,
     * and the amount appears only when the total is above zero. Example: two items totalling 0 use
     * the no-amount form with count 2.
     */
    fun getDepositTotals(context: Context): LiveData<String> =
        deposit!!.map { deposit ->
            if (deposit == null) return@map ""
            val schema: UISchema = UISchema.instance
            val res =
                if (deposit.getTotalAmount() > 0) context.resources.getQuantityString(
                    R.plurals.deposittotal_amount,
                    deposit.getItemCount(),
                    deposit.getItemCount(),
                    schema.currencyFormat.format(deposit.getTotalAmount())
                ) else context.resources.getQuantityString(
                    R.plurals.deposittotal_noamount,
                    deposit.getItemCount(),
                    deposit.getItemCount()
                )
            res
        }

    /**
     * Built once; the context from the first call is kept by both observers and reused by every
     * later call. Example: index 0 with three items passes 1 and 3 to the format string.
     */
    fun getItemCountLabel(context: Context): LiveData<String> {
        if (itemCountText == null) {
            itemCountText = MediatorLiveData()
            // This source reacts to index changes and reads the current deposit for the item
            // count.
            itemCountText!!.addSource(
                getSelectedIndex()
            ) { value ->
                if (deposit?.value == null) itemCountText!!.setValue(context.getString(R.string.nodatatitle)) else itemCountText!!.setValue(
                    context.getString(
                        R.string.deposititemcounttext,
                        value + 1,
                        deposit!!.value!!.items!!.size
                    )
                )
            }
            // This source reacts to deposit changes and reads the current index, so either change
            // refreshes the label.
            itemCountText!!.addSource(deposit!!
            ) { deposit ->
                if (selectedIndex!!.value == null || deposit == null) itemCountText!!.setValue(
                    context.getString(R.string.nodatatitle)
                ) else itemCountText!!.setValue(
                    context.getString(
                        R.string.deposititemcounttext,
                        selectedIndex!!.value!! + 1,
                        deposit.items!!.size
                    )
                )
            }
        }
        return itemCountText!!
    }

    /**
     * Starts at 0, so the first item is selected before any data arrives.
     */
    private val selectedIndex: MutableLiveData<Int> = MutableLiveData<Int>(0)
    fun getSelectedIndex(): LiveData<Int> {
        return selectedIndex
    }

    /**
     * Callable from any thread. The comparison uses the current value, not one still pending from
     * an earlier post.
     */
    fun postSelectedIndex(index: Int) {
        if (selectedIndex.getValue() == null || index != selectedIndex.getValue()) selectedIndex.postValue(
            index
        )
    }

    /**
     * Main thread only. Skipping an equal value avoids re-notifying observers such as the item
     * count label.
     */
    fun setSelectedIndex(index: Int) {
        if (selectedIndex.getValue() == null || index != selectedIndex.getValue()) selectedIndex.setValue(
            index
        )
    }
}
