package com.pelvinex.mobileEnablement.inAppCore

/**
 * Holds the configuration interface that the in-app core registers when it is configured.
 */
object VisaInAppCoreInterfaceFactory {
    private var configInterface: VisaInAppConfigInterface? = null

    fun registerVisaInAppSdkConfigInterface(configInterface: VisaInAppConfigInterface) {
        this.configInterface = configInterface
    }
}
