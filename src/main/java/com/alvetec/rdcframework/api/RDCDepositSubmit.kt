package com.alvetec.rdcframework.api

/**
 * Deposit submit payload passed to the client app.
 */
class RDCDepositSubmit {
    var submitId: String = ""
    var note: String = ""
    var amount = 0.0
    /**
     * Starts empty; amount is held separately and is not derived from these items.
     */
    var items = ArrayList<RDCDepositItem>()
}
