/*
 * Reads and writes deposit items and the DepositImage rows that hold their image bytes, both keyed
 * by member and itemId. createItem inserts both rows in one transaction. The save and update
 * methods use UPDATE statements, so they only take effect once those rows exist; on a missing row
 * they change nothing. deleteItemAndImages removes both rows together.
 */
package com.alvetec.rdcframework.model

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
abstract class DepositItemDao {

    /**
     * Removes only DepositItem rows, matched by primary key. The DepositImage rows stay in place.
     */
    @Delete
    abstract fun deleteItems(vararg item: DepositItem)

    /**
     * With Room's default conflict strategy, inserting an existing member and itemId pair aborts
     * with an exception.
     */
    @Insert
    abstract fun insertItem(item: DepositItem)

    /**
     * The LiveData emits again whenever the DepositItem table changes, with one member's items
     * ordered by ascending itemId.
     */
    @Query("SELECT * FROM DepositItem WHERE member=:member ORDER BY itemId ASC")
    abstract fun observeItems(member: String): LiveData<List<DepositItem>?>

    /**
     * This and the next three image queries return null when there is no row or when the column is
     * still empty.
     */
    @Query("SELECT frontImageBWBytes FROM DepositImage WHERE member=:member AND itemId=:itemId")
    abstract fun getBwFrontImage(member: String, itemId: Long): ByteArray?

    @Query("SELECT frontImageColorBytes FROM DepositImage WHERE member=:member AND itemId=:itemId")
    abstract fun getColorFrontImage(member: String, itemId: Long): ByteArray?

    @Query("SELECT backImageBWBytes FROM DepositImage WHERE member=:member AND itemId=:itemId")
    abstract fun getBwBackImage(member: String, itemId: Long): ByteArray?

    @Query("SELECT backImageColorBytes FROM DepositImage WHERE member=:member AND itemId=:itemId")
    abstract fun getColorBackImage(member: String, itemId: Long): ByteArray?

    @Insert
    abstract fun insertImage(image: DepositImage)

    /**
     * Runs both inserts as one transaction, so either insert failing rolls back the other. The
     * item starts with zero amounts and no sizes.
     */
    @Transaction
    open fun createItem(member: String, itemId: Long) {
        val item = DepositItem(member, itemId, 0.0, 0.0)
        val image = DepositImage(member, itemId)
        insertItem(item)
        insertImage(image)
    }

    /**
     * Matches rows by primary key and writes every column from the passed objects.
     */
    @Update
    abstract fun updateItems(vararg item: DepositItem)

    @Query("DELETE FROM DepositItem WHERE member=:member AND itemId=:itemId")
    abstract fun deleteItem(member: String, itemId: Long)

    @Query("DELETE FROM DepositImage WHERE member=:member AND itemId=:itemId")
    abstract fun deleteImage(member: String, itemId: Long)

    /**
     * The transaction prevents an item from being left without its image row, or an image row from
     * being left without its item.
     */
    @Transaction
    open fun deleteItemAndImages(member: String, itemId: Long) {
        deleteItem(member, itemId)
        deleteImage(member, itemId)
    }

    /**
     * Stores the image bytes and the front metadata atomically. resultsFront is a String written
     * straight to the column, so it must be in the form that the database's ResultsConverters
     * reads back into a list.
     */
    @Transaction
    open fun saveFrontSide(
        member: String,
        itemId: Long,
        bwImage: ByteArray?,
        colorImage: ByteArray?,
        frontHash: String,
        widthFront: Int,
        heightFront: Int,
        resultsFront: String
    ) {
        saveFrontImages(member, itemId, bwImage, colorImage)
        updateFrontInfo(member, itemId, frontHash, widthFront, heightFront, resultsFront)
    }

    /**
     * Unlike saveFrontSide, this does not write back results. They are set separately through
     * updateBackResults.
     */
    @Transaction
    open fun saveBackSide(
        member: String,
        itemId: Long,
        bwImage: ByteArray?,
        colorImage: ByteArray?,
        backHash: String,
        widthBack: Int,
        heightBack: Int
    ) {
        saveBackImages(member, itemId, bwImage, colorImage)
        updateBackInfo(member, itemId, backHash, widthBack, heightBack)
    }

    @Query("UPDATE DepositImage SET frontImageBWBytes=:bwImage, frontImageColorBytes=:colorImage WHERE member=:member AND itemId=:itemId")
    abstract fun saveFrontImages(member: String, itemId: Long, bwImage: ByteArray?, colorImage: ByteArray?)

    @Query("UPDATE DepositImage SET backImageBWBytes=:bwImage, backImageColorBytes=:colorImage WHERE member=:member AND itemId=:itemId")
    abstract fun saveBackImages(member: String, itemId: Long, bwImage: ByteArray?, colorImage: ByteArray?)

    // Fields to be updated
    @Query("UPDATE DepositItem SET amount=:amount, amountCAR=:amountCAR, micrAuxOnUs=:micrAuxOnUs, micrRouting=:micrRouting, micrField4=:micrField4, micrAccount=:micrAccount, micrTrancode=:micrTrancode, resultsFront=:resultsFront " +
            "WHERE member=:member AND itemId=:itemId")
    /**
     * resultsBack and the image sizes are left unchanged. The micr values are null until the
     * server has read them.
     */
    abstract fun updateItemDetails(member: String, itemId: Long, amount: Double, amountCAR: Double,
                                   micrAuxOnUs: String?, micrRouting: String?, micrField4: String?,
                                   micrAccount: String?, micrTrancode: String?, resultsFront: String)

    /**
     * Overwrites the front result column as a whole rather than appending to it.
     */
    @Query("UPDATE DepositItem SET widthFront=:widthFront, heightFront=:heightFront, frontHash=:frontHash, resultsFront=:resultsFront WHERE itemId=:itemId AND member=:member")
    abstract fun updateFrontInfo(member: String, itemId: Long, frontHash: String, widthFront: Int, heightFront: Int, resultsFront: String)

    @Query("UPDATE DepositItem SET widthBack=:widthBack, heightBack=:heightBack, backHash=:backHash WHERE itemId=:itemId AND member=:member")
    abstract fun updateBackInfo(member: String, itemId: Long, backHash: String, widthBack: Int, heightBack: Int)

    @Query("UPDATE DepositItem SET resultsBack=:resultsBack WHERE itemId=:itemId AND member=:member")
    abstract fun updateBackResults(member: String, itemId: Long, resultsBack: String)
}
