package com.pelvinex.mobileEnablement.pushProvisioning.registry.store

import com.pelvinex.mobileEnablement.pushProvisioning.api.ProvisionableService

/**
 * Service registry for managing active provisioning services.
 *
 * This singleton provides a centralized location for registering and
 * retrieving provisioning services by their unique keys.
 */
object ServiceRegistry {

    /**
     * Map of registered services indexed by their keys.
     */
    private val services = mutableMapOf<String, ProvisionableService>()

    /**
     * Registers a provisioning service.
     *
     * @param service The service to register.
     */
    fun <T : ProvisionableService> register(service: T) {
        services[service.key()] = service
    }

    /**
     * Finds a service by its key.
     *
     * @param key The service key.
     * @return The service if found, null otherwise.
     */
    fun <T : ProvisionableService> find(key: String): T? {
        return if (services.containsKey(key)) {
            @Suppress("UNCHECKED_CAST")
            services[key]!! as T
        } else {
            null
        }
    }
}
