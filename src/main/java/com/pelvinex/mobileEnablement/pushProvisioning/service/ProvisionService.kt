package com.pelvinex.mobileEnablement.pushProvisioning.service

/**
 * Marks the services that provision a card (CardProvisioner).
 */
interface ProvisionService
