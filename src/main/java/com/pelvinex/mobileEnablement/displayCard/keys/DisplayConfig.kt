package com.pelvinex.mobileEnablement.displayCard.keys

/**
 * A key the SDK holds: its kind, id and value.
 */
interface DisplayConfig {
    val keyType: KeyType
    val keyId: String
    val keyValue: String
}

/** The kinds of key; the SDK's files name none. */
enum class KeyType
