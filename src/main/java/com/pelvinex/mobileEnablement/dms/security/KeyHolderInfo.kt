/*
 * Immutable holder that hands a key's type, identifier and value to anything reading a
 * DisplayConfig.
 */
package com.pelvinex.mobileEnablement.dms.security

import com.pelvinex.mobileEnablement.displayCard.keys.DisplayConfig
import com.pelvinex.mobileEnablement.displayCard.keys.KeyType

class KeyHolderInfo(override val keyType: KeyType, override val keyId: String, override val keyValue: String) : DisplayConfig
