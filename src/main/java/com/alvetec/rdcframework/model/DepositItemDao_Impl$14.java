/*
 * Runs a stored query on the DAO's database and returns the first row's first column as an
 * Integer, or null when no row comes back or that value is NULL.
 */
package com.alvetec.rdcframework.model;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

class DepositItemDao_Impl$14 implements Callable<Integer> {
    DepositItemDao_Impl dao;
    RoomSQLiteQuery statement;

    public Integer call() {
        Cursor query = DBUtil.query(DepositItemDao_Impl.getDatabase(this.dao), this.statement, false, null);
        try {
            Integer result = query.moveToFirst() ? !query.isNull(0) ? Integer.valueOf(query.getInt(0)) : null : null;
            return result;
        } finally {
            query.close();
        }
    }

    /**
     * Returns the pooled query statement once this object is garbage collected.
     */
    protected void finalize() {
        this.statement.release();
    }
}
