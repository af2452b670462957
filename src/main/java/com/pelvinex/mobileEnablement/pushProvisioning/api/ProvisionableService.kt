package com.pelvinex.mobileEnablement.pushProvisioning.api

/**
 * A plug-in that the service registry holds, under the name of its feature.
 */
interface ProvisionableService {
    fun getFeatureName(): String

    fun key(): String = getFeatureName()
}
