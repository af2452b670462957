/*
 * Supplies the TLCM interface by calling VisaTLCMInterfaceFactory each time it is invoked. As a
 * no-argument function object, it can be passed straight to lazy(), and the private constructor
 * makes the companion's instance the only one.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.provider

import com.pelvinex.mobileEnablement.tlcmFeature.VisaTLCMInterface
import com.pelvinex.mobileEnablement.tlcmFeature.VisaTLCMInterfaceFactory

internal class InterfaceSupplier private constructor() : () -> VisaTLCMInterface {

    /**
     * Function for creating instance of the TLCM interface
     *
     * @return For returning instance
     */
    fun createInterface(): VisaTLCMInterface {
        return VisaTLCMInterfaceFactory.createTLCMInterface()
    }

    override fun invoke(): VisaTLCMInterface {
        return createInterface()
    }

    companion object {
        val instance = InterfaceSupplier()
    }

}
