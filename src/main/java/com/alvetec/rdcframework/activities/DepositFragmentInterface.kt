package com.alvetec.rdcframework.activities

import androidx.lifecycle.LifecycleOwner

/**
 * Capture controls for a deposit fragment; as a LifecycleOwner its lifecycle can be observed.
 */
internal interface DepositFragmentInterface : LifecycleOwner {
    fun startCapture()
    fun stopCapture()
    fun setCaptureSide(isFront: Boolean, autoMode: Boolean)
    fun resetCamera()
}
