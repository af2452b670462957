package com.alvetec.rdcframework.api

/**
 * Continuation details for a deposit: the method to apply, descriptive texts and a flag.
 */
class RDCDepositContinuation {
    /**
     * Null until a method is set; there is no default among DENY, ACCEPT or HOLD.
     */
    var method: RDCDepositContinuationMethod? = null
    var referenceId: String? = null
    var message: String? = null
    var note: String? = null
    var isRequired = false
}
