package com.alvetec.rdcframework.model

/**
 * Deletes the history records of the owner's selected account and resets its pending count.
 */
class ClearHistoryRunnable : Runnable {
    /**
     * Must be set before run(); an unset owner throws.
     */
    lateinit var owner: DepositModel

    override fun run() {
        val selectedAccount = owner.getSelectedAccountLiveData().value
        if (selectedAccount != null) {
            val historyDao = DepositModel.getDepositHistoryDao(
                owner
            )
            historyDao.deleteByMember(selectedAccount.member)

            synchronized(DepositModel::class.java) {
                val pendingCount = owner.getPendingCount()
                // postValue is used because run may be on a background thread.
                pendingCount.postValue(0)
            }
        }
    }
}
