/*
 * Holds the deposit history list for the selected account and refreshes it through the shared
 * network queue. getHistory asks the DepositModel singleton for the history LiveData on its first
 * call, caches it, and starts an audit query with no swipe layout. Later calls return the cached
 * LiveData. fetchHistory turns off the pull-to-refresh control while a query runs and turns it
 * back on from the main thread after success or failure.
 */
package com.alvetec.rdcframework.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvetec.rdcframework.AppExecutors
import com.alvetec.rdcframework.api.RDCDepositAccount
import com.alvetec.rdcframework.model.DepositHistory
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.network.NetworkQueue

internal class DepositHistoryViewModel : ViewModel() {
    private var history: LiveData<List<DepositHistory>>? = null
    private fun finishRefresh(swipeLayout: SwipeRefreshLayout?) {
        if (swipeLayout != null) {
            swipeLayout.isRefreshing = false
            swipeLayout.isEnabled = true
        }
    }

    /**
     * Only the network delete for the held deposit's id is queued here; the outcome reaches the
     * caller only through the callback, which may be null.
     */
    fun deleteHeldDeposit(
        account: RDCDepositAccount,
        history: DepositHistory,
        callback: NetworkQueue.NetworkQueueCallback?
    ) {
        val q = NetworkQueue.getOrCreate()
        q.sendHeldForReviewDelete(account, history.depositId, callback)
    }

    fun fetchHistory(swipeLayout: SwipeRefreshLayout?) {
        if (swipeLayout != null) {
            swipeLayout.isRefreshing = true
            swipeLayout.isEnabled = false
        }
        // re-enables the swipe layout on the main thread once the query has finished
        val completionHandler = Runnable { finishRefresh(swipeLayout) }
        val q = NetworkQueue.getOrCreate()
        q.sendAuditQuery(object : NetworkQueue.NetworkQueueCallback {
            override fun onSuccess() {
                AppExecutors.getInstance().mainThread.execute(completionHandler)
            }

            override fun onError(exception: Exception) {
                AppExecutors.getInstance().mainThread.execute(completionHandler)
            }
        })
    }

    fun getHistory(): LiveData<List<DepositHistory>> {
        return history ?: run {
            val model: DepositModel = DepositModel.getInstance()
            // The selected account must already have a value, since the !! throws when none is
            // set.
            history = model.getHistoryForAccount(model.getSelectedAccountLiveData().value!!)
            fetchHistory(null)

            history!!
        }
    }
}
