package com.pelvinex.mobileEnablement.pushProvisioning.registry

import com.pelvinex.mobileEnablement.pushProvisioning.api.ProvisionableService
import com.pelvinex.mobileEnablement.pushProvisioning.registry.store.ServiceRegistry

/**
 * Facade for service registry operations.
 */
object ServiceRegistryFacade {
    /**
     * Registers a service with the registry.
     *
     * @param service The service to register
     */
    fun <T : ProvisionableService> register(service: T) {
        ServiceRegistry.register(service)
    }

    /**
     * Finds a service by key.
     *
     * @param key The service key
     * @return The service or null
     */
    fun <T : ProvisionableService> find(key: String): T? {
        return ServiceRegistry.find<T>(key)
    }
}
