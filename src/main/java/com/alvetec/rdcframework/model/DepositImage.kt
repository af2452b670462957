package com.alvetec.rdcframework.model

import androidx.room.Entity

/**
 * One row per member and item. The four images can be set only inside this class.
 */
@Entity(primaryKeys = ["member", "itemId"], tableName = "DepositImage")
class DepositImage(val member: String, val itemId: Long)
{
    var frontBwImage: ByteArray? = null
        private set
    var frontColorImage: ByteArray? = null
        private set
    var backBwImage: ByteArray? = null
        private set
    var backColorImage: ByteArray? = null
        private set

    companion object {
        private const val thumbnailSize = 30
    }
}
