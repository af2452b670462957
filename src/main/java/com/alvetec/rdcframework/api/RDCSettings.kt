/*
 * Carries general SDK options as mutable properties: test mode, auto-select, endorsement warnings
 * and camera instructions default on; debug, single-item mode and always-showing the limit default
 * off, with no pins or expiry. describe renders them as a bulleted text block.
 */
package com.alvetec.rdcframework.api

import java.util.Date

/**
 * Configuration object used to pass general settings to the SDK.
 */
@Suppress("unused")
class RDCSettings() {
    /**
     * A null clientId leaves the model's clientId unchanged when applied.
     */
    var clientId: String? = null
    var isDebugMode = false
    var isSingleItemMode = false
    var isShowDepositLimitAlways = false
    /**
     * describe prints this array through its default toString, which shows the array's type and
     * hash rather than the pins.
     */
    var certificatePins: Array<String>? = null
    var certificatePinExpiry: Date? = null
    var isTestMode = true
    var serverUrl: String = "https://sandbox.deposit-service.example"
    var isEnableEndorsementUsabilityWarnings = true
    var isAlwaysShowCameraInstructions = true
    var isAutoSelectAccount = true

    fun describe(): String {
        return """
            * testMode: $isTestMode
            * debugMode: $isDebugMode
            * serverURL: $serverUrl
            * singleItemMode: $isSingleItemMode
            * showDepositLimitAlways: $isShowDepositLimitAlways
            * enableEndorsementUsabilityWarnings: $isEnableEndorsementUsabilityWarnings
            * alwaysShowCameraInstructions: $isAlwaysShowCameraInstructions
            * autoSelectAccount: $isAutoSelectAccount
            * certificatePins: $certificatePins
            * certificatePinExpiry: $certificatePinExpiry
        """.trimIndent()
    }
}
