/*
 * Supplies the encryption service from the shared service locator, usable either by calling
 * getService or by invoking the object as a zero-argument function.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.viewmodel

import com.pelvinex.mobileEnablement.pushProvisioning.service.EncryptionService
import com.pelvinex.mobileEnablement.pushProvisioning.service.ServiceLocator
import com.pelvinex.mobileEnablement.pushProvisioning.service.ServiceType

/**
 * Service supplier for encryption service
 */
internal object EncryptionServiceSupplier : () -> EncryptionService {
    fun getService(): EncryptionService {
        // Throws NullPointerException if the locator returns null for this type, and
        // ClassCastException if the result is not an EncryptionService.
        return ServiceLocator.instance.getService(ServiceType.VCEH_ENCRYPT_PAYLOAD)!! as EncryptionService
    }

    /**
     * Lets this object be passed wherever a () -> EncryptionService is expected; each call repeats
     * the locator lookup.
     */
    override fun invoke(): EncryptionService {
        return getService()
    }
}
