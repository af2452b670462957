package com.pelvinex.mobileEnablement.pushProvisioning.storage

/**
 * Marks the storage a provisioner keeps its settings in.
 */
interface SecureStorage
