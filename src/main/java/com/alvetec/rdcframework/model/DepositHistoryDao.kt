/*
 * Room access to DepositHistory rows, which are saved in bulk and read or deleted per member.
 */
package com.alvetec.rdcframework.model

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DepositHistoryDao
{
    // A row whose member and depositId already exist is replaced rather than rejected.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(history: List<DepositHistory?>?)

    @Query("DELETE FROM DepositHistory")
    fun deleteAll()

    @Query("DELETE FROM DepositHistory WHERE member = :member")
    fun deleteByMember(member: String)

    // Sorted by depositId in descending order; the LiveData updates as the table changes.
    @Query("SELECT * FROM DepositHistory WHERE member = :member ORDER BY depositId DESC")
    fun getByMember(member: String): LiveData<List<DepositHistory>>

    // Member and depositId form the primary key, so the count is only 0 or 1, which makes it an
    // existence check.
    @Query("SELECT count(*) FROM DepositHistory WHERE member = :member AND depositId = :depositId")
    fun countByMemberAndDepositId(member: String, depositId: Long): Int
}
