package com.pelvinex.mobileEnablement.pushProvisioning.flow

/**
 * Marks the ways a provisioning is driven (ActivityProvisioner).
 */
interface ProvisioningFlow
