/*
 * Room access to the Deposit table, keyed by member. insert replaces any existing row for the same
 * member, update rewrites the row that matches the member key, and getByMember returns LiveData
 * that Room refreshes when the table changes.
 */
package com.alvetec.rdcframework.model

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
abstract class DepositDao
{
    @Query("SELECT * FROM Deposit WHERE Deposit.member = :member")
    abstract fun getByMember(member: String): LiveData<Deposit?>

    @Query("DELETE FROM Deposit")
    abstract fun deleteAll()

    @Query("DELETE FROM Deposit WHERE Deposit.member = :member")
    abstract fun deleteByMember(member: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(deposit: DepositBase)

    @Update
    abstract fun update(deposit: DepositBase)
}
