package com.pelvinex.mobileEnablement.pushProvisioning.service

/** Encrypts the card payload that the issuer hands over. */
interface EncryptionService

enum class ServiceType {
    VCEH_ENCRYPT_PAYLOAD
}

/**
 * The services that the SDK's parts offer one another, by type.
 */
class ServiceLocator private constructor() {
    private val services = HashMap<ServiceType, Any>()

    fun getService(type: ServiceType): Any? = services[type]

    companion object {
        val instance = ServiceLocator()
    }
}
