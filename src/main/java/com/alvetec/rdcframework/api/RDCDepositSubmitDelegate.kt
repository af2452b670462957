package com.alvetec.rdcframework.api

import android.app.Activity

/**
 * Client-side deposit submission handler.
 */
interface RDCDepositSubmitDelegate {
    /**
     * Submit the deposit payload and report the result through [completion].
     */
    fun submit(activity: Activity, deposit: RDCDepositSubmit, completion: (RDCDepositContinuation) -> Unit)
}
