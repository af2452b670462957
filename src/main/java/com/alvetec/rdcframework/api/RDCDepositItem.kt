/*
 * Holds one deposit item's identifiers, optional front and back image bytes, amount and untyped
 * endorsement and attachment lists, defaulting to null, 0.0 or empty.
 */
package com.alvetec.rdcframework.api

/**
 * Individual deposit item.
 */
class RDCDepositItem {
    var itemId: String? = null
    var checkNumber: String? = null
    var bankNumber: String? = null
    var accountNumber: String? = null
    var description: String? = null
    var frontImage: ByteArray? = null
    var backImage: ByteArray? = null

    var amount = 0.0
    var endorsements: ArrayList<*> = ArrayList<Any>()
    var attachments: ArrayList<*> = ArrayList<Any>()
}
