package com.pelvinex.mobileEnablement.tlcmFeature

import com.pelvinex.mobileEnablement.pushProvisioning.token.VisaTLCMInterfaceImpl

object VisaTLCMInterfaceFactory {

    //Creates an implementation instance of VisaTLCMInterface
    fun createTLCMInterface(): VisaTLCMInterface {
        // Each call builds a new instance; nothing is cached or shared.
        return VisaTLCMInterfaceImpl()
    }
}
