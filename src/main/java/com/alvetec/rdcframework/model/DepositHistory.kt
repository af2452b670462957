/*
 * Room entity for one past deposit of a member, keyed by member and depositId together, with its
 * remaining fields defaulting to zero, null or empty.
 */
package com.alvetec.rdcframework.model

import androidx.room.Entity

@Entity(primaryKeys = ["member", "depositId"], tableName = "DepositHistory")
class DepositHistory(val member: String)
{
    var depositId: Long = 0L
    var adminReleaseTimestamp: String? = null
    var itemCount: Int = 0
    var amount: Double = 0.0
    var memo: String? = null
    var notes: String? = null
    var depositStatus: String = ""
    var accountNumber: String = ""
    var releaseTimestamp: String = ""
}
