package com.pelvinex.mobileEnablement.inAppCore

/**
 * The in-app core's configuration, as the app sees it (reportUserInteraction below).
 */
interface VisaInAppConfigInterface

/**
 * A function reference to the method to report user interaction with the app
 *
 * @usage it can be set and get as a variable
 */
var VisaInAppConfigInterface.reportUserInteraction: (() -> Unit)?
    get() = innerReportUserInteraction
    set(value) {
        innerReportUserInteraction = value
    }

private var innerReportUserInteraction: (() -> Unit)? = null
