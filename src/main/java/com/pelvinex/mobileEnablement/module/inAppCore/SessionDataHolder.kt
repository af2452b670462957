package com.pelvinex.mobileEnablement.module.inAppCore

val inAppConfig: InAppConfig?
    get() = InAppCoreManager.config
