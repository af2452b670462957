/*
 * Stores, removes and reads DepositHistory rows in SQLite through a Room database passed into the
 * constructor. Each write method follows the same order: it asserts that no suspending transaction
 * is open, begins a transaction, executes, marks the transaction successful, and ends it in a
 * finally block. Statements built once in the constructor are acquired before use and released
 * afterwards, so repeated calls reuse one compiled statement. getByMember returns a LiveData that
 * re-runs its SELECT whenever Room reports that the DepositHistory table has changed.
 */
package com.alvetec.rdcframework.model;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Rows are keyed by the pair of member and depositId: the delete and update adapters, and the
 * per-deposit delete statement, all match on both columns together.
 */
public final class DepositHistoryDao_Impl implements DepositHistoryDao {
    /**
     * All adapters, statements and transactions below run against this one database, so they share
     * its transaction state and invalidation tracker.
     */
    private final RoomDatabase __db;

    /**
     * Inserts one entity or a list; used by insertAll.
     */
    private final EntityInsertionAdapter<DepositHistory> __insertionAdapterOfDepositHistory;

    private final EntityDeletionOrUpdateAdapter<DepositHistory> __deletionAdapterOfDepositHistory;

    private final EntityDeletionOrUpdateAdapter<DepositHistory> __updateAdapterOfDepositHistory;

    /**
     * Each SharedSQLiteStatement holds one compiled statement that callers must acquire before
     * binding and release when finished.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByMember;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByMemberAndDepositId;

    public DepositHistoryDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDepositHistory = new EntityInsertionAdapter<DepositHistory>(__db) {
            @Override
            protected String createQuery() {
                // OR REPLACE means an insert whose member and depositId match an existing row
                // overwrites it rather than failing. For example, inserting member "a" with
                // depositId 5 twice leaves one row holding the second values.
                return "INSERT OR REPLACE INTO `DepositHistory` (`member`,`depositId`,`depositStatus`,`accountNumber`,`releaseTimestamp`,`adminReleaseTimestamp`,`items`,`amount`,`memo`,`notes`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DepositHistory value) {
                // Placeholders are bound by position, so this order must stay aligned with the
                // column list in the query above.
                stmt.bindString(1, value.getMember());
                stmt.bindLong(2, value.getDepositId());
                stmt.bindString(3, value.getDepositStatus());
                stmt.bindString(4, value.getAccountNumber());
                stmt.bindString(5, value.getReleaseTimestamp());
                // Only adminReleaseTimestamp, memo and notes get a null branch; the other string
                // columns are bound directly from their getters.
                if (value.getAdminReleaseTimestamp() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getAdminReleaseTimestamp());
                }
                // The entity's item count is stored in the column named `items`, not `itemCount`,
                // and is read back from that column in getByMember.
                stmt.bindLong(7, value.getItemCount());
                stmt.bindDouble(8, value.getAmount());
                if (value.getMemo() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getMemo());
                }
                if (value.getNotes() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getNotes());
                }
            }
        };
        this.__deletionAdapterOfDepositHistory = new EntityDeletionOrUpdateAdapter<DepositHistory>(__db) {
            @Override
            protected String createQuery() {
                // Binds only the two key columns, so every other field of the passed entity is
                // ignored when deleting.
                return "DELETE FROM `DepositHistory` WHERE `member` = ? AND `depositId` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DepositHistory value) {
                stmt.bindString(1, value.getMember());
                stmt.bindLong(2, value.getDepositId());
            }
        };
        this.__updateAdapterOfDepositHistory = new EntityDeletionOrUpdateAdapter<DepositHistory>(__db) {
            @Override
            protected String createQuery() {
                // OR ABORT makes a constraint conflict abort this statement instead of replacing a
                // row, unlike the insert above.
                return "UPDATE OR ABORT `DepositHistory` SET `member` = ?,`depositId` = ?,`depositStatus` = ?,`accountNumber` = ?,`releaseTimestamp` = ?,`adminReleaseTimestamp` = ?,`items` = ?,`amount` = ?,`memo` = ?,`notes` = ? WHERE `member` = ? AND `depositId` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DepositHistory value) {
                // Twelve parameters are bound: ten SET values followed by two WHERE values.
                stmt.bindString(1, value.getMember());
                stmt.bindLong(2, value.getDepositId());
                stmt.bindString(3, value.getDepositStatus());
                stmt.bindString(4, value.getAccountNumber());
                stmt.bindString(5, value.getReleaseTimestamp());
                if (value.getAdminReleaseTimestamp() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getAdminReleaseTimestamp());
                }
                stmt.bindLong(7, value.getItemCount());
                stmt.bindDouble(8, value.getAmount());
                if (value.getMemo() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getMemo());
                }
                if (value.getNotes() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getNotes());
                }
                // The WHERE clause reuses the entity's own member and depositId, so an update can
                // only change the non-key columns of the row it already matches.
                stmt.bindString(11, value.getMember());
                stmt.bindLong(12, value.getDepositId());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM DepositHistory";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteByMember = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM DepositHistory WHERE member = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteByMemberAndDepositId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM DepositHistory WHERE member = ? AND depositId = ?";
                return _query;
            }
        };
    }

    // This DAO needs no type converters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insertAll(final List<DepositHistory> alerts) {
        // Fails fast if called while a suspending transaction is open on this database.
        __db.assertNotSuspendingTransaction();
        // Wrapping the whole list in one transaction means every row is written or none is; an
        // empty list commits nothing.
        __db.beginTransaction();
        try {
            __insertionAdapterOfDepositHistory.insert(alerts);
            __db.setTransactionSuccessful();
        } finally {
            // Runs on success and on exception, so a thrown insert rolls back because
            // setTransactionSuccessful was never reached.
            __db.endTransaction();
        }
    }

    @Override
    public int countByMemberAndDepositId(final String member, final long depositId) {
        __db.assertNotSuspendingTransaction();
        // Runs the member-and-deposit DELETE statement, not a SELECT, so this call removes
        // matching rows.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMemberAndDepositId.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, member);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, depositId);
        try {
            __db.beginTransaction();
            try {
                // executeUpdateDelete returns the number of rows the DELETE removed; since the two
                // key columns are matched together this is normally 0 or 1.
                final int _result = _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                __db.endTransaction();
            }
        } finally {
            // Released in the outer finally so the shared statement returns to its holder even if
            // the transaction throws.
            __preparedStmtOfDeleteByMemberAndDepositId.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
            __db.beginTransaction();
            try {
                // With no WHERE clause this clears every member's rows; the returned count is
                // discarded.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            // Released after the transaction has ended, in the same order as the other write
            // methods.
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void deleteByMember(final String member) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMember.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, member);
        try {
            __db.beginTransaction();
            try {
                // Removes every deposit for the member regardless of depositId; a member with no
                // rows deletes nothing and still commits.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteByMember.release(_stmt);
        }
    }

    @Override
    public LiveData<List<DepositHistory>> getByMember(final String memberName) {
        // Newest-first by id: depositIds 3, 7 and 5 come back as 7, 5, 3.
        final String _sql = "SELECT * FROM DepositHistory WHERE member = ? ORDER BY depositId DESC";
        // The 1 is the number of bind arguments; the query object comes from a shared pool and
        // must be released later.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, memberName);
        // The table name array tells the invalidation tracker which table changes trigger a
        // re-query; false means the query is not run inside a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"DepositHistory"}, false, new Callable<List<DepositHistory>>() {
            @Override
            public List<DepositHistory> call() throws Exception {
                // Runs on each re-query, reusing the same bound statement, so memberName stays
                // fixed for the life of this LiveData.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are looked up by name once per query, so the loop below does not
                    // depend on the table's column order; a missing column throws here.
                    final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
                    final int _cursorIndexOfDepositId = CursorUtil.getColumnIndexOrThrow(_cursor, "depositId");
                    final int _cursorIndexOfDepositStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "depositStatus");
                    final int _cursorIndexOfAccountNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "accountNumber");
                    final int _cursorIndexOfReleaseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "releaseTimestamp");
                    final int _cursorIndexOfAdminReleaseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "adminReleaseTimestamp");
                    final int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
                    final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
                    final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
                    final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
                    // Pre-sizing with the cursor's row count avoids growing the list; no matching
                    // rows gives an empty list, not null.
                    final List<DepositHistory> _result = new ArrayList<DepositHistory>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DepositHistory _item;
                        final String _tmpMember;
                        _tmpMember = _cursor.getString(_cursorIndexOfMember);
                        // member is passed to the constructor and the remaining fields are filled
                        // through setters.
                        _item = new DepositHistory(_tmpMember);
                        final long _tmpDepositId;
                        _tmpDepositId = _cursor.getLong(_cursorIndexOfDepositId);
                        _item.setDepositId(_tmpDepositId);
                        final String _tmpDepositStatus;
                        _tmpDepositStatus = _cursor.getString(_cursorIndexOfDepositStatus);
                        _item.setDepositStatus(_tmpDepositStatus);
                        final String _tmpAccountNumber;
                        _tmpAccountNumber = _cursor.getString(_cursorIndexOfAccountNumber);
                        _item.setAccountNumber(_tmpAccountNumber);
                        final String _tmpReleaseTimestamp;
                        _tmpReleaseTimestamp = _cursor.getString(_cursorIndexOfReleaseTimestamp);
                        _item.setReleaseTimestamp(_tmpReleaseTimestamp);
                        final String _tmpAdminReleaseTimestamp;
                        // The isNull checks on the three nullable columns keep a stored NULL as
                        // Java null in the entity.
                        if (_cursor.isNull(_cursorIndexOfAdminReleaseTimestamp)) {
                            _tmpAdminReleaseTimestamp = null;
                        } else {
                            _tmpAdminReleaseTimestamp = _cursor.getString(_cursorIndexOfAdminReleaseTimestamp);
                        }
                        _item.setAdminReleaseTimestamp(_tmpAdminReleaseTimestamp);
                        final int _tmpItemCount;
                        // Read with getInt even though the value was written with bindLong.
                        _tmpItemCount = _cursor.getInt(_cursorIndexOfItemCount);
                        _item.setItemCount(_tmpItemCount);
                        final double _tmpAmount;
                        _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
                        _item.setAmount(_tmpAmount);
                        final String _tmpMemo;
                        if (_cursor.isNull(_cursorIndexOfMemo)) {
                            _tmpMemo = null;
                        } else {
                            _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
                        }
                        _item.setMemo(_tmpMemo);
                        final String _tmpNotes;
                        if (_cursor.isNull(_cursorIndexOfNotes)) {
                            _tmpNotes = null;
                        } else {
                            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
                        }
                        _item.setNotes(_tmpNotes);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled query is returned only when this callable is finalized, because every
                // re-run of the LiveData needs it bound and usable until then.
                _statement.release();
            }
        });
    }
}
