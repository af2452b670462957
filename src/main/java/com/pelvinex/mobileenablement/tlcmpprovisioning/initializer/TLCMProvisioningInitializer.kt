/*
 * An androidx.startup initializer whose create logs a line and registers a new TlcmProvisioner
 * with ServiceRegistryFacade.
 */
package com.pelvinex.mobileenablement.tlcmpprovisioning.initializer

import android.content.Context
import androidx.startup.Initializer
import com.pelvinex.mobileEnablement.pushProvisioning.provider.TlcmProvisioner
import com.pelvinex.mobileEnablement.pushProvisioning.registry.ServiceRegistryFacade

class TLCMProvisioningInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        println("TLCMMepProvisioningFeatureInitializer")
        ServiceRegistryFacade.register(TlcmProvisioner())
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // An empty list means startup runs this initializer without first running any other.
        return ArrayList()
    }
}
