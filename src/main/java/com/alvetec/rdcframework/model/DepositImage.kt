package com.alvetec.rdcframework.model

import androidx.room.Entity

/**
 * One row per member and item. Images and thumbnails can be set only inside this class.
 */
@Entity(primaryKeys = ["member", "itemId"], tableName = "DepositImage")
class DepositImage(val member: String, val itemId: Long)
{
    var frontImage: ByteArray? = null
        private set
    var rearImage: ByteArray? = null
        private set
    var frontThumbnail: ByteArray? = null
        private set
    var rearThumbnail: ByteArray? = null
        private set

    companion object {
        private const val thumbnailSize = 30
    }
}
