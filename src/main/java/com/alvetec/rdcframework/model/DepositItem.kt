/*
 * Models one deposited item as a Room row keyed by member and itemId, with its amounts, each
 * side's image hash and size, MICR fields and per-side lists of result codes. Result codes are
 * split into flagged and unflagged by ResultsConverters.isUsabilityError, and the has/count
 * methods are built on that split. copy() and the constructor's list copying keep a copied item
 * from sharing result lists with its source. calculateDiffs compares two lists of items for a
 * RecyclerView update.
 */
package com.alvetec.rdcframework.model

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.recyclerview.widget.DiffUtil
import androidx.room.Entity

// The `primaryKeys` are set to the combination of [itemId, member] because they uniquely identify an item.
@Entity(tableName = "DepositItem", primaryKeys = ["member", "itemId"])
/**
 * This class is the `Entity` class for the data model for an item in a deposit.
 * The `itemId` is used to uniquely identify an item for a given user.
 */
class DepositItem(
    val member: String,
    val itemId: Long,
    var amount: Double,
    var amountCAR: Double,
    var frontHash: String,
    var widthFront: Int,
    var heightFront: Int,
    var backHash: String,
    var widthBack: Int,
    var heightBack: Int,
    resultsFront: ArrayList<String>,
    resultsBack: ArrayList<String>,
){

    /**
     * Starts an item with empty hashes, zero sizes and empty result lists, so both
     * hasFrontDimensions and hasBackDimensions return false until real sizes are stored.
     */
    constructor(member: String, itemId: Long, amount: Double, amountCAR: Double) :
            this(member, itemId, amount, amountCAR, "", 0, 0, "", 0, 0, ArrayList(), ArrayList())

    // Result codes of each side, kept as copies of the lists passed in
    var resultsFront: ArrayList<String>

    /**
     * The init block copies the lists, so a list passed to the main constructor can change later
     * without changing this item.
     */
    var resultsBack: ArrayList<String>

    init {
        this.resultsFront = ArrayList(resultsFront)
        this.resultsBack = ArrayList(resultsBack)
    }

    /**
     * The MICR fields are not constructor parameters, so copy() must assign them one by one, and
     * any new field of this kind has to be added there too.
     */
    var micrAuxOnUs: String? = null

    var micrRouting: String? = null

    var micrField4: String? = null

    var micrAccount: String? = null

    var micrTrancode: String? = null

    /**
     * A full copy: sizes, hashes, MICR fields and copies of both result lists.
     */
    fun copy(): DepositItem {
        // Passing the current lists is enough here, because the init block of the new item copies
        // them.
        val item = DepositItem(member, itemId, amount, amountCAR, frontHash, widthFront, heightFront, backHash, widthBack, heightBack, resultsFront, resultsBack)
        item.micrAuxOnUs = micrAuxOnUs
        item.micrRouting = micrRouting
        item.micrField4 = micrField4
        item.micrAccount = micrAccount
        item.micrTrancode = micrTrancode
        return item
    }

    /**
     * Returns the live list rather than a copy, so a caller that changes it changes this item.
     */
    fun getFrontResultsList(): ArrayList<String> {
        return resultsFront
    }

    fun getBackResultsList(): ArrayList<String> {
        return resultsBack
    }
    /**
     * The rectangle is anchored at 0,0 and has zero size until the front dimensions are set.
     */
    fun frontRect(): Rect {
        return Rect(0, 0, widthFront, heightFront)
    }

    /**
     * Both sides of the size must be positive, so the default of 0 on either one gives false.
     */
    fun hasBackDimensions(): Boolean {
        return widthBack > 0 && heightBack > 0
    }

    fun hasFrontDimensions(): Boolean {
        return widthFront > 0 && heightFront > 0
    }

    /**
     * An empty list gives false here and in hasFlaggedFrontResult.
     */
    fun hasUnflaggedFrontResult(): Boolean {
        return getFrontResultsList().any { !ResultsConverters.isUsabilityError(it) }
    }

    fun hasFlaggedFrontResult(): Boolean {
        return getFrontResultsList().any { ResultsConverters.isUsabilityError(it) }
    }
    fun hasUnflaggedBackResult(): Boolean {
        return getBackResultsList().any { !ResultsConverters.isUsabilityError(it) }
    }
    fun hasFlaggedBackResult(): Boolean {
        return getBackResultsList().any { ResultsConverters.isUsabilityError(it) }
    }

    /**
     * An item can have both flagged and unflagged results, so this and hasUnflaggedResult can both
     * be true.
     */
    fun hasFlaggedResult(): Boolean {
        return hasFlaggedFrontResult() || hasFlaggedBackResult()
    }

    fun hasUnflaggedResult(): Boolean {
        return hasUnflaggedFrontResult() || hasUnflaggedBackResult()
    }
    /**
     * Duplicates are dropped, so adding the same code twice leaves one entry and the counts stay
     * per distinct code.
     */
    fun addFrontResult(result: String){
        if(!resultsFront.contains(result)) {
            resultsFront.add(result)
        }
    }

    fun addBackResult(result: String){
        if(!resultsBack.contains(result)) {
            resultsBack.add(result)
        }
    }
    fun clearFrontResults() {
        resultsFront.clear()
    }
    fun clearBackResults() {
        resultsBack.clear()
    }


    /**
     * Sums across both sides. For example, if the front holds one code that isUsabilityError
     * accepts and one it rejects, and the back holds one rejected code, this returns 2 and
     * countFlaggedResults returns 1.
     */
    fun countUnflaggedResults(): Int {
        return this.getFrontResultsList().count { !ResultsConverters.isUsabilityError(it) } + this.getBackResultsList().count { !ResultsConverters.isUsabilityError(it) }
    }
    fun countFlaggedResults(): Int {
        return this.getFrontResultsList().count { ResultsConverters.isUsabilityError(it) } + this.getBackResultsList().count { ResultsConverters.isUsabilityError(it) }
    }

    companion object {
        /**
         * Items are matched by itemId alone, so items of different members that share an itemId
         * count as the same item.
         */
        fun calculateDiffs(oldList: List<DepositItem>, newList: List<DepositItem>): DiffUtil.DiffResult {
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return oldList.size
                }

                override fun getNewListSize(): Int {
                    return newList.size
                }

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return oldList[oldItemPosition].itemId == newList[newItemPosition].itemId
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = oldList[oldItemPosition]
                    val newItem = newList[newItemPosition]

                    // Result lists are compared with list equality, so the same codes in a
                    // different order count as a change. amountCAR and the MICR fields are not
                    // compared.
                    return oldItem.itemId == newItem.itemId &&
                            oldItem.amount == newItem.amount &&
                            oldItem.frontHash == newItem.frontHash &&
                            oldItem.backHash == newItem.backHash &&
                            oldItem.heightFront == newItem.heightFront &&
                            oldItem.widthFront == newItem.widthFront &&
                            oldItem.heightBack == newItem.heightBack &&
                            oldItem.widthBack == newItem.widthBack &&
                            oldItem.resultsFront == newItem.resultsFront &&
                            oldItem.resultsBack == newItem.resultsBack
                }

            })
            return result
        }
    }

    interface ImageBitmapCallback {
        /**
         * The bitmap may be null.
         */
        fun onBitmapReady(bitmap: Bitmap?)
    }

    enum class RDCImageType {
        FRONTBW,
        FRONTCOLOR,
        BACKBW,
        BACKCOLOR
    }

}
