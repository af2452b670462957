/*
 * Room entity for the Deposit table, with member alone as the primary key, so there is one row per
 * member. depositId, memo and the action fields can change, while member and notes are fixed at
 * construction.
 */
package com.alvetec.rdcframework.model

import androidx.room.Entity

@Entity(tableName = "Deposit", primaryKeys = ["member"])
class DepositBase
{
    val member: String
    var depositId: Long
    var memo: String?
    var actionId: String?
    var actionDescription: String?
    val notes: String?
    constructor(member: String, depositId: Long, actionId: String?, actionDescription: String?, memo: String?, notes: String?)
    {
        this.member = member
        this.depositId = depositId
        this.actionId = actionId
        this.actionDescription = actionDescription
        this.memo = memo
        this.notes = notes
    }
}
