package com.alvetec.rdcframework.activities

import androidx.lifecycle.LifecycleOwner

/**
 * Actions of a deposit fragment (submit, take photos, capture a side, show item errors); as a
 * LifecycleOwner its lifecycle can be observed.
 */
internal interface DepositFragmentInterface : LifecycleOwner {
    fun submitDeposit()
    fun takePhotos()
    fun setCaptureSide(isFront: Boolean, autoMode: Boolean)
    fun showItemErrors()
}
