/*
 * Contract for supplying a primary and a secondary key pair.
 */
package com.pelvinex.mobileEnablement.dms.security

import java.security.KeyPair

interface KeyPairProvider {
    val primaryKeyPair: KeyPair
    val secondaryKeyPair: KeyPair

    companion object
}
