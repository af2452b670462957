/*
 * Unchecked exception for security failures, with or without a cause.
 */
package com.pelvinex.mobileEnablement.dms.security

class DmsSecurityException : RuntimeException {
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(message: String) : super(message)
}
