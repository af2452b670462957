package com.alvetec.rdcframework.api

/**
 * Action to take for a deposit: deny, accept or hold.
 */
enum class RDCDepositContinuationMethod(private var id: Int) {
    /**
     * Ids run 0 to 2 in declaration order, matching each entry's ordinal.
     */
    DENY(0),
    ACCEPT(1),
    HOLD(2)
}
