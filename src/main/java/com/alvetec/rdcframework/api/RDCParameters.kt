package com.alvetec.rdcframework.api

/**
 * Configuration object used to pass settings, UI style options, and deposit accounts to the SDK.
 *
 * This class acts as a single container for all the necessary data to initialize
 * the RDC user interface.
 */
class RDCParameters {
    val settings = RDCSettings()
    val uiSchema = RDCUISchema()
    val depositAccounts = ArrayList<RDCDepositAccount>()
    /**
     * -1 means no explicit choice; applyAccounts then tries the last used account or a default
     * one.
     */
    var selectedAccount = -1

    fun describe(): String {
        val settingsInfo = settings.describe()
        val uiSchemaInfo = uiSchema.describe()

        // map yields a List, so the accounts print inside list brackets, separated by commas.
        val accountsInfo = depositAccounts.map { "\nACCOUNT:\n${it.summarize()}\n" }

        return "rdcSettings:\n$settingsInfo\nuiSchema:\n$uiSchemaInfo\ndepositAccounts:\n$accountsInfo\nselectedAccount: $selectedAccount"
    }
}
