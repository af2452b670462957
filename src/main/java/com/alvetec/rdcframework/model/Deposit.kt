/*
 * Pairs a stored deposit header with its items and decides whether the deposit can be submitted.
 * canSubmit combines the item list with the registration status and account selection read from
 * the DepositModel singleton. depositId reads and writes through depositBase, and isInitialized is
 * a single flag kept in the companion.
 */
package com.alvetec.rdcframework.model

class Deposit
{
    var depositBase: DepositBase? = null
    var items: List<DepositItem>? = null
    // Returns false when there are no items, when the status is not REGISTERED, or when no account
    // index is selected or it is below 0; otherwise it checks each item.
    fun canSubmit() : Boolean
    {
        var submitable = true

        if (items.isNullOrEmpty()) return false

        val model = DepositModel.getInstance()
        val status = model.getRegistrationStatus()
        if (status != DepositModel.RDCRegistrationStatus.REGISTERED) return false

        if (model.getSelectedAccountIndex().value == null) return false

        val index = model.getSelectedAccountIndex().value ?: -1
        if (index < 0) return false

        val depositItems = items ?: listOf()
        for (item in depositItems)
        {
            // One failing item blocks the whole deposit. Items of 100.0 and 0.0 give false, and so
            // does any item without front or back dimensions or with hasUnflaggedResult true.
            if (item.amount == 0.0 || !item.hasFrontDimensions() || !item.hasBackDimensions() || item.hasUnflaggedResult())
            {
                submitable = false
                break
            }
        }
        return submitable
    }

    fun getTotalAmount(): Double
    {
        var total = 0.0
        items?.let {
            for (item in it) total += item.amount
        }
        return total
    }

    fun getItemCount(): Int
    {
        return items?.size ?: 0
    }

    // With no depositBase, the getter reports 0 and the setter does nothing.
    var depositId: Long
        get() = depositBase?.depositId ?: 0L
        set(depositId)
        {
            depositBase?.depositId = depositId
        }

    fun findItemById(itemId: Long): DepositItem?
    {
        return items?.firstOrNull { it.itemId == itemId }
    }

    // Shared by all deposits
    var isInitialized: Boolean
        get() = initialized
        set(value)
        {
            initialized = value
        }

    companion object
    {
        private var initialized: Boolean = false
    }
}
