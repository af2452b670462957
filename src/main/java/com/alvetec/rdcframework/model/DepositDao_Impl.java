/*
 * Implements DepositDao on a Room database. The constructor builds the write adapters and shared
 * statements once, and every write runs in its own transaction. getByMember returns LiveData that
 * reruns its query when the Deposit or DepositItem tables change. That query reads the matching
 * Deposit row and collects its member keys into a map. __fetchRelationshipDepositItem fills each
 * key's list from DepositItem with one IN query, and then the row and its list are assembled into
 * a Deposit. The class holds no state beyond the database and these reusable statements.
 */
package com.alvetec.rdcframework.model;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.Unit;

@SuppressWarnings("unchecked")
public final class DepositDao_Impl extends DepositDao {
    /**
     * This is the database every adapter and statement is bound to; it also supplies the
     * transactions each method opens.
     */
    private final RoomDatabase __db;

    /**
     * Its INSERT OR REPLACE query means a row that clashes with an existing key replaces the old
     * row instead of failing.
     */
    private final EntityInsertionAdapter<DepositBase> __insertionAdapterOfDepositBase;

    private final EntityDeletionOrUpdateAdapter<DepositBase> __deletionAdapterOfDepositBase;

    private final EntityDeletionOrUpdateAdapter<DepositBase> __updateAdapterOfDepositBase;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByMember;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public DepositDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDepositBase = new EntityInsertionAdapter<DepositBase>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `Deposit` (`member`,`depositId`,`actionId`,`actionDescription`,`memo`,`notes`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DepositBase value) {
                // Member and depositId are bound without a null branch, so member is expected to
                // be non-null. The four text columns after them bind SQL NULL when empty.
                stmt.bindString(1, value.getMember());
                stmt.bindLong(2, value.getDepositId());
                if (value.getActionId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getActionId());
                }
                if (value.getActionDescription() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getActionDescription());
                }
                if (value.getMemo() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getMemo());
                }
                if (value.getNotes() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getNotes());
                }
            }
        };
        // Deletion matches on member alone; the entity's other fields play no part.
        this.__deletionAdapterOfDepositBase = new EntityDeletionOrUpdateAdapter<DepositBase>(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `Deposit` WHERE `member` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DepositBase value) {
                stmt.bindString(1, value.getMember());
            }
        };
        // The update binds the entity's member both in SET and in WHERE, so it rewrites the row
        // whose member equals the entity's member. For example, an entity with member m1 updates
        // only row m1, and member itself cannot change through this path.
        this.__updateAdapterOfDepositBase = new EntityDeletionOrUpdateAdapter<DepositBase>(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `Deposit` SET `member` = ?,`depositId` = ?,`actionId` = ?,`actionDescription` = ?,`memo` = ?,`notes` = ? WHERE `member` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DepositBase value) {
                stmt.bindString(1, value.getMember());
                stmt.bindLong(2, value.getDepositId());
                if (value.getActionId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getActionId());
                }
                if (value.getActionDescription() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getActionDescription());
                }
                if (value.getMemo() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getMemo());
                }
                if (value.getNotes() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getNotes());
                }
                // Parameter 7 is the WHERE key, separate from the SET value bound at index 1.
                stmt.bindString(7, value.getMember());
            }
        };
        // Each shared statement is compiled once and reused: acquire hands it out and release
        // returns it for the next call.
        this.__preparedStmtOfDeleteByMember = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "DELETE FROM Deposit WHERE member = ?";
                return _query;
            }
        };
        // This statement has no parameters and removes every row in Deposit.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "DELETE FROM Deposit";
                return _query;
            }
        };
    }

    @Override
    public void insert(DepositBase depositBase) {
        // The single insert sits inside a transaction. setTransactionSuccessful marks a commit; if
        // insert throws, endTransaction runs without that mark and the change is rolled back.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfDepositBase.insert(depositBase);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(DepositBase depositBase) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle returns the number of rows changed, and it is ignored here. An entity whose
            // member matches no row changes nothing and raises no error.
            this.__updateAdapterOfDepositBase.handle(depositBase);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteByMember(String member) {
        this.__db.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction begins. The outer finally
        // releases it even if the transaction throws, so the shared statement is always returned.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByMember.acquire();
        _stmt.bindString(1, member);
        try {
            this.__db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfDeleteByMember.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        try {
            this.__db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public LiveData<Deposit> getByMember(final String member) {
        // The query is acquired with room for one argument, matching the single placeholder.
        final String _sql = "SELECT * FROM Deposit WHERE member = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, member);
        // The callable reruns whenever either listed table is invalidated, so a change to
        // DepositItem alone also refreshes the result. The true flag asks the tracker to run the
        // callable inside a transaction.
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"DepositItem",
                "Deposit"}, true, new Callable<Deposit>() {
            @Override
            public Deposit call() throws Exception {
                // One transaction covers both the Deposit read and the nested DepositItem read, so
                // they see the same data.
                __db.beginTransaction();
                try {
                    final Deposit _result;
                    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
                    try {
                        final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
                        final int _cursorIndexOfDepositId = CursorUtil.getColumnIndexOrThrow(_cursor, "depositId");
                        final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "actionId");
                        final int _cursorIndexOfActionDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "actionDescription");
                        final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
                        final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
                        final ArrayMap<String, ArrayList<DepositItem>> _collectionItems = new ArrayMap<String, ArrayList<DepositItem>>();
                        // The first pass collects each distinct non-null member with an empty
                        // list, so the relation query below has every key to look up.
                        while (_cursor.moveToNext()) {
                            final String _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfMember)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getString(_cursorIndexOfMember);
                            }
                            if (_tmpKey != null) {
                                if (!_collectionItems.containsKey(_tmpKey)) {
                                    _collectionItems.put(_tmpKey, new ArrayList<DepositItem>());
                                }
                            }
                        }
                        // Rewinds the cursor after the first pass, before the relation fetch and
                        // the row mapping that follow.
                        _cursor.moveToPosition(-1);
                        // This fills the lists in place, before the row is mapped, so the list
                        // taken below already holds its items.
                        __fetchRelationshipDepositItem(_collectionItems);
                        // Only the first row becomes the result. If no row matches, the LiveData
                        // value is null; for example, a member with no Deposit row yields null and
                        // not an empty Deposit.
                        if (_cursor.moveToFirst()) {
                            final DepositBase _tmpDepositBase;
                            // When all six columns are NULL, depositBase is left null, but a
                            // Deposit is still built and given its items.
                            if (_cursor.isNull(_cursorIndexOfMember) && _cursor.isNull(_cursorIndexOfDepositId) && _cursor.isNull(_cursorIndexOfActionId) && _cursor.isNull(_cursorIndexOfActionDescription) && _cursor.isNull(_cursorIndexOfMemo) && _cursor.isNull(_cursorIndexOfNotes)) {
                                _tmpDepositBase = null;
                            } else {
                                final String _tmpMember;
                                _tmpMember = _cursor.getString(_cursorIndexOfMember);
                                final long _tmpDepositId;
                                _tmpDepositId = _cursor.getLong(_cursorIndexOfDepositId);
                                final String _tmpActionId;
                                if (_cursor.isNull(_cursorIndexOfActionId)) {
                                    _tmpActionId = null;
                                } else {
                                    _tmpActionId = _cursor.getString(_cursorIndexOfActionId);
                                }
                                final String _tmpActionDescription;
                                if (_cursor.isNull(_cursorIndexOfActionDescription)) {
                                    _tmpActionDescription = null;
                                } else {
                                    _tmpActionDescription = _cursor.getString(_cursorIndexOfActionDescription);
                                }
                                final String _tmpMemo;
                                if (_cursor.isNull(_cursorIndexOfMemo)) {
                                    _tmpMemo = null;
                                } else {
                                    _tmpMemo = _cursor.getString(_cursorIndexOfMemo);
                                }
                                final String _tmpNotes;
                                if (_cursor.isNull(_cursorIndexOfNotes)) {
                                    _tmpNotes = null;
                                } else {
                                    _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
                                }
                                _tmpDepositBase = new DepositBase(_tmpMember, _tmpDepositId, _tmpActionId, _tmpActionDescription, _tmpMemo, _tmpNotes);
                            }
                            final ArrayList<DepositItem> _tmpItemsCollection;
                            final String _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfMember)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getString(_cursorIndexOfMember);
                            }
                            // A null member has no map entry, so it gets a new empty list instead
                            // of a lookup.
                            if (_tmpKey_1 != null) {
                                _tmpItemsCollection = _collectionItems.get(_tmpKey_1);
                            } else {
                                _tmpItemsCollection = new ArrayList<DepositItem>();
                            }
                            _result = new Deposit();
                            _result.setDepositBase(_tmpDepositBase);
                            _result.setItems(_tmpItemsCollection);
                        } else {
                            _result = null;
                        }
                        // The read is marked successful, so endTransaction commits instead of
                        // rolling back; the cursor is closed before the transaction ends.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Appends DepositItem rows to the lists in _map in place; the keys are member values. It
     * returns nothing, and lists with no matching rows stay empty.
     */
    private void __fetchRelationshipDepositItem(
            final ArrayMap<String, ArrayList<DepositItem>> _map) {
        final Set<String> __mapKeySet = _map.keySet();
        // With no keys there is nothing to match, so no query is run.
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // With more than 999 keys, RelationUtil.recursiveFetchArrayMap splits the map and calls
        // this method again on each smaller part, keeping every IN list at 999 parameters or
        // fewer.
        if (_map.size() > 999) {
            RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
                __fetchRelationshipDepositItem(map);
                return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The column order here fixes the constant indices 0 to 16 used below.
        _stringBuilder.append("SELECT `member`,`itemId`,`micrAuxOnUs`,`micrRouting`,`micrField4`,`micrAccount`,`micrTrancode`,`amount`,`amountCAR`,`frontHash`,`backHash`,`widthFront`,`heightFront`,`widthBack`,`heightBack`,`resultsFront`,`resultsBack` FROM `DepositItem` WHERE `member` IN (");
        final int _inputSize = __mapKeySet.size();
        // One placeholder per key. For example, keys {a, b} give IN (?,?), and a and b are bound
        // at indexes 1 and 2 in key-set order.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _argCount);
        int _argIndex = 1;
        for (String _item : __mapKeySet) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "member");
            // If the member column is missing from the result, the method returns and every list
            // stays empty.
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfMember = 0;
            final int _cursorIndexOfItemId = 1;
            final int _cursorIndexOfMicrAuxOnUs = 2;
            final int _cursorIndexOfMicrRouting = 3;
            final int _cursorIndexOfMicrField4 = 4;
            final int _cursorIndexOfMicrAccount = 5;
            final int _cursorIndexOfMicrTrancode = 6;
            final int _cursorIndexOfAmount = 7;
            final int _cursorIndexOfAmountCAR = 8;
            final int _cursorIndexOfFrontHash = 9;
            final int _cursorIndexOfBackHash = 10;
            final int _cursorIndexOfWidthFront = 11;
            final int _cursorIndexOfHeightFront = 12;
            final int _cursorIndexOfWidthBack = 13;
            final int _cursorIndexOfHeightBack = 14;
            final int _cursorIndexOfResultsFront = 15;
            final int _cursorIndexOfResultsBack = 16;
            while (_cursor.moveToNext()) {
                final String _tmpKey;
                _tmpKey = _cursor.getString(_itemKeyIndex);
                // A row whose member has no list in this map is skipped.
                final ArrayList<DepositItem> _tmpRelation = _map.get(_tmpKey);
                if (_tmpRelation != null) {
                    final DepositItem _item_1;
                    final String _tmpMember;
                    _tmpMember = _cursor.getString(_cursorIndexOfMember);
                    final long _tmpItemId;
                    _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                    final double _tmpAmount;
                    _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
                    final double _tmpAmountCAR;
                    _tmpAmountCAR = _cursor.getDouble(_cursorIndexOfAmountCAR);
                    // The constructor takes member, itemId, amount and amountCAR; the remaining
                    // columns are applied through setters.
                    _item_1 = new DepositItem(_tmpMember, _tmpItemId, _tmpAmount, _tmpAmountCAR);
                    final String _tmpMicrAuxOnUs;
                    if (_cursor.isNull(_cursorIndexOfMicrAuxOnUs)) {
                        _tmpMicrAuxOnUs = null;
                    } else {
                        _tmpMicrAuxOnUs = _cursor.getString(_cursorIndexOfMicrAuxOnUs);
                    }
                    _item_1.setMicrAuxOnUs(_tmpMicrAuxOnUs);
                    final String _tmpMicrRouting;
                    if (_cursor.isNull(_cursorIndexOfMicrRouting)) {
                        _tmpMicrRouting = null;
                    } else {
                        _tmpMicrRouting = _cursor.getString(_cursorIndexOfMicrRouting);
                    }
                    _item_1.setMicrRouting(_tmpMicrRouting);
                    final String _tmpMicrField4;
                    if (_cursor.isNull(_cursorIndexOfMicrField4)) {
                        _tmpMicrField4 = null;
                    } else {
                        _tmpMicrField4 = _cursor.getString(_cursorIndexOfMicrField4);
                    }
                    _item_1.setMicrField4(_tmpMicrField4);
                    final String _tmpMicrAccount;
                    if (_cursor.isNull(_cursorIndexOfMicrAccount)) {
                        _tmpMicrAccount = null;
                    } else {
                        _tmpMicrAccount = _cursor.getString(_cursorIndexOfMicrAccount);
                    }
                    _item_1.setMicrAccount(_tmpMicrAccount);
                    final String _tmpMicrTrancode;
                    if (_cursor.isNull(_cursorIndexOfMicrTrancode)) {
                        _tmpMicrTrancode = null;
                    } else {
                        _tmpMicrTrancode = _cursor.getString(_cursorIndexOfMicrTrancode);
                    }
                    _item_1.setMicrTrancode(_tmpMicrTrancode);
                    final String _tmpFrontHash;
                    // The hashes and the four dimensions are read without null checks, unlike the
                    // MICR columns above.
                    _tmpFrontHash = _cursor.getString(_cursorIndexOfFrontHash);
                    _item_1.setFrontHash(_tmpFrontHash);
                    final String _tmpBackHash;
                    _tmpBackHash = _cursor.getString(_cursorIndexOfBackHash);
                    _item_1.setBackHash(_tmpBackHash);
                    final int _tmpWidthFront;
                    _tmpWidthFront = _cursor.getInt(_cursorIndexOfWidthFront);
                    _item_1.setWidthFront(_tmpWidthFront);
                    final int _tmpHeightFront;
                    _tmpHeightFront = _cursor.getInt(_cursorIndexOfHeightFront);
                    _item_1.setHeightFront(_tmpHeightFront);
                    final int _tmpWidthBack;
                    _tmpWidthBack = _cursor.getInt(_cursorIndexOfWidthBack);
                    _item_1.setWidthBack(_tmpWidthBack);
                    final int _tmpHeightBack;
                    _tmpHeightBack = _cursor.getInt(_cursorIndexOfHeightBack);
                    _item_1.setHeightBack(_tmpHeightBack);
                    final String data_resultsFront;
                    if (_cursor.isNull(_cursorIndexOfResultsFront)) {
                        data_resultsFront = null;
                    } else {
                        data_resultsFront = _cursor.getString(_cursorIndexOfResultsFront);
                    }
                    // The stored text, which may be null, is passed to ResultsConverters.splitList
                    // to turn it into the list that setResultsFront takes.
                    _item_1.setResultsFront(ResultsConverters.INSTANCE.splitList(data_resultsFront));
                    final String data_resultsBack;
                    if (_cursor.isNull(_cursorIndexOfResultsBack)) {
                        data_resultsBack = null;
                    } else {
                        data_resultsBack = _cursor.getString(_cursorIndexOfResultsBack);
                    }
                    _item_1.setResultsBack(ResultsConverters.INSTANCE.splitList(data_resultsBack));
                    // Items are appended in cursor order; the query sets no ORDER BY.
                    _tmpRelation.add(_item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Returns an empty list: this DAO needs no type converters supplied from outside and calls
     * ResultsConverters directly.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.<Class<?>>emptyList();
    }
}
