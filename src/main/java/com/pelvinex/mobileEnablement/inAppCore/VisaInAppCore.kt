package com.pelvinex.mobileEnablement.inAppCore

import android.content.Context
import com.pelvinex.mobileEnablement.module.inAppCore.InAppCoreManager

/**
 * Visa In-App SDK
 */
class VisaInAppCore{

    companion object{
        /**
         * Configurate Visa In-App SDK
         *
         * @param context android context in android app
         * @param config the [VisaInAppConfig] configuration parameters for Visa In-App SDK
         */
        fun configure(context: Context, config: VisaInAppConfig){
            InAppCoreManager.initialize(context,config)
        }
    }
}
