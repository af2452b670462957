package com.pelvinex.mobileEnablement.displayCard.config

import com.pelvinex.mobileEnablement.inAppCore.VisaInAppConfigInterface

/**
 * The configuration interface that InAppCoreManager registers on configure.
 */
class InAppSdkConfigProvider : VisaInAppConfigInterface
