/*
 * Reads and writes two Room tables, both addressed by the pair member and itemId: DepositItem
 * holds amounts, MICR text, image hashes, image sizes and result lists, and DepositImage holds
 * four image blobs. The constructor prepares one insert, delete or update adapter per entity
 * operation and one reusable statement per targeted update. Each write method acquires its
 * statement, binds arguments by position, runs it in its own transaction and then releases it.
 * Reads bind a pooled RoomSQLiteQuery, map the cursor and release the query, while observeItems
 * hands its query to a LiveData that reruns it whenever DepositItem changes. The four methods that
 * call super only wrap the inherited implementation in one transaction, so whatever it writes
 * commits or rolls back together.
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

public final class DepositItemDao_Impl extends DepositItemDao {
  /**
   * Database that every adapter, statement and query here runs against; the standalone query
   * callables reach it through getDatabase.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole DepositItem row for insertItem.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDepositItem;

  /**
   * Writes a whole DepositImage row for insertImage.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDepositImage;

  /**
   * Deletes the DepositItem row matching an entity's member and itemId, for deleteItems.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDepositItem;

  /**
   * Rewrites every DepositItem column of the row matching an entity's member and itemId, for
   * updateItems.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfDepositItem;

  /**
   * Each SharedSQLiteStatement field holds one compiled statement that is reused between calls,
   * with a fresh one created if it is already in use; every acquire below is paired with a release
   * in a finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateFrontFields;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBackResults;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFrontHash;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFrontImage;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBackHash;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBackImage;

  private final SharedSQLiteStatement __preparedStmtOfClearItem;

  private final SharedSQLiteStatement __preparedStmtOfClearImages;

  /**
   * Only supplies each statement's SQL through createQuery; a statement is compiled when it is
   * first acquired.
   */
  public DepositItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDepositItem = new EntityInsertionAdapter<DepositItem>(__db) {
      @Override
      protected String createQuery() {
        // With OR REPLACE, a row that conflicts on a key or unique constraint is deleted and
        // replaced instead of failing the insert. The 17 placeholders follow the column list and
        // match bind indices 1 to 17.
        return "INSERT OR REPLACE INTO `DepositItem` (`member`,`itemId`,`micrAuxOnUs`,`micrRouting`,`micrField4`,`micrAccount`,`micrTrancode`,`amount`,`amountCAR`,`frontHash`,`backHash`,`widthFront`,`heightFront`,`widthBack`,`heightBack`,`resultsFront`,`resultsBack`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DepositItem value) {
        // member, frontHash, backHash and the two joined result strings are bound with bindString
        // and no null check, so they are expected non-null. The five MICR strings become SQL NULL
        // when null.
        stmt.bindString(1, value.getMember());
        stmt.bindLong(2, value.getItemId());
        if (value.getMicrAuxOnUs() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMicrAuxOnUs());
        }
        if (value.getMicrRouting() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMicrRouting());
        }
        if (value.getMicrField4() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMicrField4());
        }
        if (value.getMicrAccount() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMicrAccount());
        }
        if (value.getMicrTrancode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMicrTrancode());
        }
        // Amounts go in as doubles, and the four int dimensions are widened to long by bindLong.
        stmt.bindDouble(8, value.getAmount());
        stmt.bindDouble(9, value.getAmountCAR());
        stmt.bindString(10, value.getFrontHash());
        stmt.bindString(11, value.getBackHash());
        stmt.bindLong(12, value.getWidthFront());
        stmt.bindLong(13, value.getHeightFront());
        stmt.bindLong(14, value.getWidthBack());
        stmt.bindLong(15, value.getHeightBack());
        final String _tmp;
        // Each result list is flattened to one string by joinList, and observeItems rebuilds it
        // with splitList, so the two converters must agree on the format.
        _tmp = ResultsConverters.INSTANCE.joinList(value.getResultsFront());
        stmt.bindString(16, _tmp);
        final String _tmp_1;
        _tmp_1 = ResultsConverters.INSTANCE.joinList(value.getResultsBack());
        stmt.bindString(17, _tmp_1);
      }
    };
    this.__insertionAdapterOfDepositImage = new EntityInsertionAdapter<DepositImage>(__db) {
      @Override
      protected String createQuery() {
        // Getter names differ from column names: front black-and-white goes to imageFront, front
        // colour to imageFrontColor, back black-and-white to imageBack and back colour to
        // imageBackColor. A null array is stored as SQL NULL.
        return "INSERT OR REPLACE INTO `DepositImage` (`member`,`itemId`,`imageFront`,`imageFrontColor`,`imageBack`,`imageBackColor`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DepositImage value) {
        stmt.bindString(1, value.getMember());
        stmt.bindLong(2, value.getItemId());
        if (value.getFrontBwImage() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getFrontBwImage());
        }
        if (value.getFrontColorImage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.getFrontColorImage());
        }
        if (value.getBackBwImage() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getBackBwImage());
        }
        if (value.getBackColorImage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getBackColorImage());
        }
      }
    };
    this.__deletionAdapterOfDepositItem = new EntityDeletionOrUpdateAdapter<DepositItem>(__db) {
      @Override
      protected String createQuery() {
        // Only the entity's member and itemId are used, so its other fields do not affect which
        // row is deleted.
        return "DELETE FROM `DepositItem` WHERE `member` = ? AND `itemId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DepositItem value) {
        stmt.bindString(1, value.getMember());
        stmt.bindLong(2, value.getItemId());
      }
    };
    this.__updateAdapterOfDepositItem = new EntityDeletionOrUpdateAdapter<DepositItem>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT stops the statement on a constraint violation. Placeholders 1 to 17 carry the
        // new values, and 18 and 19 locate the row.
        return "UPDATE OR ABORT `DepositItem` SET `member` = ?,`itemId` = ?,`micrAuxOnUs` = ?,`micrRouting` = ?,`micrField4` = ?,`micrAccount` = ?,`micrTrancode` = ?,`amount` = ?,`amountCAR` = ?,`frontHash` = ?,`backHash` = ?,`widthFront` = ?,`heightFront` = ?,`widthBack` = ?,`heightBack` = ?,`resultsFront` = ?,`resultsBack` = ? WHERE `member` = ? AND `itemId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DepositItem value) {
        stmt.bindString(1, value.getMember());
        stmt.bindLong(2, value.getItemId());
        if (value.getMicrAuxOnUs() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMicrAuxOnUs());
        }
        if (value.getMicrRouting() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMicrRouting());
        }
        if (value.getMicrField4() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMicrField4());
        }
        if (value.getMicrAccount() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMicrAccount());
        }
        if (value.getMicrTrancode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMicrTrancode());
        }
        stmt.bindDouble(8, value.getAmount());
        stmt.bindDouble(9, value.getAmountCAR());
        stmt.bindString(10, value.getFrontHash());
        stmt.bindString(11, value.getBackHash());
        stmt.bindLong(12, value.getWidthFront());
        stmt.bindLong(13, value.getHeightFront());
        stmt.bindLong(14, value.getWidthBack());
        stmt.bindLong(15, value.getHeightBack());
        final String _tmp;
        _tmp = ResultsConverters.INSTANCE.joinList(value.getResultsFront());
        stmt.bindString(16, _tmp);
        final String _tmp_1;
        _tmp_1 = ResultsConverters.INSTANCE.joinList(value.getResultsBack());
        stmt.bindString(17, _tmp_1);
        // The WHERE values come from the same entity as the new values, so the key columns are
        // rewritten with the values that found the row. An entity with no matching row updates
        // nothing.
        stmt.bindString(18, value.getMember());
        stmt.bindLong(19, value.getItemId());
      }
    };
    this.__preparedStmtOfUpdateFrontFields = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite column names are not case-sensitive, so micrAuxOnus refers to the micrAuxOnUs
        // column. The ten placeholders are bound by position in updateItemDetails.
        String _query = "UPDATE DepositItem SET amount = ?, amountCAR = ?, micrAuxOnus = ?, micrRouting = ?, micrField4 = ?, micrAccount = ?, micrTrancode = ?, resultsFront = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBackResults = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Stores an already-joined string, not a list, so the caller supplies the flattened form.
        String _query = "UPDATE DepositItem SET resultsBack = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFrontHash = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Along with the hash and front dimensions, this overwrites resultsFront with the supplied
        // string.
        String _query = "UPDATE DepositItem SET frontHash = ?, widthFront = ?, heightFront = ?, resultsFront = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFrontImage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only an existing DepositImage row; if no row has this member and itemId, the
        // UPDATE affects zero rows and nothing is stored.
        String _query = "UPDATE DepositImage SET imageFront = ?, imageFrontColor = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBackHash = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Unlike the front, this sets no results column. resultsBack is written only by
        // updateBackResults.
        String _query = "UPDATE DepositItem SET backHash = ?, widthBack = ?, heightBack = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBackImage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "UPDATE DepositImage SET imageBack = ?, imageBackColor = ? WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Zeroes the amounts and dimensions and empties both result strings. The row itself, its
        // MICR fields and its hashes are left as they were.
        String _query = "UPDATE DepositItem SET amount = 0, amountCAR = 0, widthFront = 0, heightFront = 0, widthBack = 0, heightBack = 0, resultsFront = '', resultsBack = '' WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearImages = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets all four blobs to NULL but keeps the row, so the image getters then return null for
        // this key.
        String _query = "UPDATE DepositImage SET imageFront = null, imageFrontColor = null, imageBack = null, imageBackColor = null WHERE member = ? AND itemId = ?";
        return _query;
      }
    };
  }

  /**
   * Returns the shared immutable empty list.
   */
  public static List getEmptyList() {
    return Collections.emptyList();
  }

  // Gives the standalone query callables access to the database.
  static RoomDatabase getDatabase(DepositItemDao_Impl impl) {
    return impl.__db;
  }

  @Override
  public void insertItem(final DepositItem item) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the insert back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDepositItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteItems(final DepositItem... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple deletes each entity in turn inside this one transaction, so either every
      // deletion commits or none does. An empty array commits nothing.
      __deletionAdapterOfDepositItem.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertImage(final DepositImage image) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDepositImage.insert(image);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteItem(final String member, final long itemId) {
    __db.assertNotSuspendingTransaction();
    // Arguments are bound before the transaction opens. The outer finally returns the statement
    // even if beginTransaction or the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearItem.acquire();
    _stmt.bindString(1, member);
    _stmt.bindLong(2, itemId);
    try {
      __db.beginTransaction();
      try {
        // Runs the clearing UPDATE for this key; nothing is removed from the table.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearItem.release(_stmt);
    }
  }

  @Override
  public void deleteImage(final String member, final long itemId) {
    __db.assertNotSuspendingTransaction();
    // Same pattern as deleteItem, but on DepositImage; afterwards each image getter yields null
    // for this key, the same value it gives when no row exists.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearImages.acquire();
    _stmt.bindString(1, member);
    _stmt.bindLong(2, itemId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearImages.release(_stmt);
    }
  }

  @Override
  public LiveData<List<DepositItem>> observeItems(final String member) {
    // The query is bound once and reused by every rerun of the callable below; it goes back to the
    // pool only in the callable's finalize.
    final String _sql = "SELECT * FROM DepositItem WHERE member = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, member);
    // Only the DepositItem table is watched, so changes to DepositImage never trigger a rerun. The
    // false flag runs the callable outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"DepositItem"}, false, new Callable<List<DepositItem>>() {
      @Override
      public List<DepositItem> call() throws Exception {
        // Each rerun opens a new cursor on the same bound query and closes it in the finally
        // block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, and the lookup throws if a column
          // is missing from the result.
          final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfMicrAuxOnUs = CursorUtil.getColumnIndexOrThrow(_cursor, "micrAuxOnUs");
          final int _cursorIndexOfMicrRouting = CursorUtil.getColumnIndexOrThrow(_cursor, "micrRouting");
          final int _cursorIndexOfMicrField4 = CursorUtil.getColumnIndexOrThrow(_cursor, "micrField4");
          final int _cursorIndexOfMicrAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "micrAccount");
          final int _cursorIndexOfMicrTrancode = CursorUtil.getColumnIndexOrThrow(_cursor, "micrTrancode");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfAmountCAR = CursorUtil.getColumnIndexOrThrow(_cursor, "amountCAR");
          final int _cursorIndexOfFrontHash = CursorUtil.getColumnIndexOrThrow(_cursor, "frontHash");
          final int _cursorIndexOfBackHash = CursorUtil.getColumnIndexOrThrow(_cursor, "backHash");
          final int _cursorIndexOfWidthFront = CursorUtil.getColumnIndexOrThrow(_cursor, "widthFront");
          final int _cursorIndexOfHeightFront = CursorUtil.getColumnIndexOrThrow(_cursor, "heightFront");
          final int _cursorIndexOfWidthBack = CursorUtil.getColumnIndexOrThrow(_cursor, "widthBack");
          final int _cursorIndexOfHeightBack = CursorUtil.getColumnIndexOrThrow(_cursor, "heightBack");
          final int _cursorIndexOfResultsFront = CursorUtil.getColumnIndexOrThrow(_cursor, "resultsFront");
          final int _cursorIndexOfResultsBack = CursorUtil.getColumnIndexOrThrow(_cursor, "resultsBack");
          // Sizing the list from the row count avoids growing it while rows are added.
          final List<DepositItem> _result = new ArrayList<DepositItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DepositItem _item;
            final String _tmpMember;
            _tmpMember = _cursor.getString(_cursorIndexOfMember);
            final long _tmpItemId;
            _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final double _tmpAmountCAR;
            _tmpAmountCAR = _cursor.getDouble(_cursorIndexOfAmountCAR);
            // The constructor takes only member, itemId, amount and amountCAR; every other column
            // is applied through setters afterwards.
            _item = new DepositItem(_tmpMember,_tmpItemId,_tmpAmount,_tmpAmountCAR);
            final String _tmpMicrAuxOnUs;
            // A NULL MICR column stays null on the item instead of becoming an empty string.
            if (_cursor.isNull(_cursorIndexOfMicrAuxOnUs)) {
              _tmpMicrAuxOnUs = null;
            } else {
              _tmpMicrAuxOnUs = _cursor.getString(_cursorIndexOfMicrAuxOnUs);
            }
            _item.setMicrAuxOnUs(_tmpMicrAuxOnUs);
            final String _tmpMicrRouting;
            if (_cursor.isNull(_cursorIndexOfMicrRouting)) {
              _tmpMicrRouting = null;
            } else {
              _tmpMicrRouting = _cursor.getString(_cursorIndexOfMicrRouting);
            }
            _item.setMicrRouting(_tmpMicrRouting);
            final String _tmpMicrField4;
            if (_cursor.isNull(_cursorIndexOfMicrField4)) {
              _tmpMicrField4 = null;
            } else {
              _tmpMicrField4 = _cursor.getString(_cursorIndexOfMicrField4);
            }
            _item.setMicrField4(_tmpMicrField4);
            final String _tmpMicrAccount;
            if (_cursor.isNull(_cursorIndexOfMicrAccount)) {
              _tmpMicrAccount = null;
            } else {
              _tmpMicrAccount = _cursor.getString(_cursorIndexOfMicrAccount);
            }
            _item.setMicrAccount(_tmpMicrAccount);
            final String _tmpMicrTrancode;
            if (_cursor.isNull(_cursorIndexOfMicrTrancode)) {
              _tmpMicrTrancode = null;
            } else {
              _tmpMicrTrancode = _cursor.getString(_cursorIndexOfMicrTrancode);
            }
            _item.setMicrTrancode(_tmpMicrTrancode);
            final String _tmpFrontHash;
            _tmpFrontHash = _cursor.getString(_cursorIndexOfFrontHash);
            _item.setFrontHash(_tmpFrontHash);
            final String _tmpBackHash;
            _tmpBackHash = _cursor.getString(_cursorIndexOfBackHash);
            _item.setBackHash(_tmpBackHash);
            final int _tmpWidthFront;
            // Dimensions are read with getInt to match the int setters.
            _tmpWidthFront = _cursor.getInt(_cursorIndexOfWidthFront);
            _item.setWidthFront(_tmpWidthFront);
            final int _tmpHeightFront;
            _tmpHeightFront = _cursor.getInt(_cursorIndexOfHeightFront);
            _item.setHeightFront(_tmpHeightFront);
            final int _tmpWidthBack;
            _tmpWidthBack = _cursor.getInt(_cursorIndexOfWidthBack);
            _item.setWidthBack(_tmpWidthBack);
            final int _tmpHeightBack;
            _tmpHeightBack = _cursor.getInt(_cursorIndexOfHeightBack);
            _item.setHeightBack(_tmpHeightBack);
            final ArrayList<String> _tmpResultsFront;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfResultsFront);
            // splitList reverses the joinList flattening applied when the row was written.
            _tmpResultsFront = ResultsConverters.INSTANCE.splitList(_tmp);
            _item.setResultsFront(_tmpResultsFront);
            final ArrayList<String> _tmpResultsBack;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfResultsBack);
            _tmpResultsBack = ResultsConverters.INSTANCE.splitList(_tmp_1);
            _item.setResultsBack(_tmpResultsBack);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void updateItems(final DepositItem... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is matched by its own member and itemId, and all updates commit together or
      // not at all.
      __updateAdapterOfDepositItem.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateItemDetails(final String member, final long itemId, final double amount,
      final double amountCAR, final String micrAuxOnUs, final String micrRouting, final String micrField4,
      final String micrAccount, final String micrTrancode, final String resultsFront) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFrontFields.acquire();
    int _argIndex = 1;
    // resultsFront reaches this method as a ready string and may be null, in which case it is
    // stored as SQL NULL, unlike the full-row adapters that always bind a joined string. Hashes,
    // dimensions and resultsBack are left untouched.
    _stmt.bindDouble(_argIndex, amount);
    _argIndex = 2;
    _stmt.bindDouble(_argIndex, amountCAR);
    _argIndex = 3;
    if (micrAuxOnUs == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, micrAuxOnUs);
    }
    _argIndex = 4;
    if (micrRouting == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, micrRouting);
    }
    _argIndex = 5;
    if (micrField4 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, micrField4);
    }
    _argIndex = 6;
    if (micrAccount == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, micrAccount);
    }
    _argIndex = 7;
    if (micrTrancode == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, micrTrancode);
    }
    _argIndex = 8;
    if (resultsFront == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, resultsFront);
    }
    _argIndex = 9;
    _stmt.bindString(_argIndex, member);
    _argIndex = 10;
    _stmt.bindLong(_argIndex, itemId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateFrontFields.release(_stmt);
    }
  }

  @Override
  public void updateFrontInfo(final String member, final long itemId, final String hash,
      final int width, final int height, final String data) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFrontHash.acquire();
    int _argIndex = 1;
    // Binding order follows the SQL: hash 1, width 2, height 3, data 4 into resultsFront, member
    // 5, itemId 6. hash and data are bound without null checks.
    _stmt.bindString(_argIndex, hash);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, width);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, height);
    _argIndex = 4;
    _stmt.bindString(_argIndex, data);
    _argIndex = 5;
    _stmt.bindString(_argIndex, member);
    _argIndex = 6;
    _stmt.bindLong(_argIndex, itemId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateFrontHash.release(_stmt);
    }
  }

  @Override
  public void saveFrontImages(final String member, final long itemId, final byte[] bwImage,
      final byte[] colorImage) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFrontImage.acquire();
    int _argIndex = 1;
    // A null array stores NULL. For example, passing only bwImage sets imageFront and clears
    // imageFrontColor in the same statement.
    if (bwImage == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, bwImage);
    }
    _argIndex = 2;
    if (colorImage == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, colorImage);
    }
    _argIndex = 3;
    _stmt.bindString(_argIndex, member);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, itemId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateFrontImage.release(_stmt);
    }
  }

  @Override
  public void updateBackInfo(final String member, final long itemId, final String hash,
      final int width, final int height) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBackHash.acquire();
    int _argIndex = 1;
    // Five placeholders: hash 1, width 2, height 3, then member 4 and itemId 5.
    _stmt.bindString(_argIndex, hash);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, width);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, height);
    _argIndex = 4;
    _stmt.bindString(_argIndex, member);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, itemId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateBackHash.release(_stmt);
    }
  }

  @Override
  public void saveBackImages(final String member, final long itemId, final byte[] bwImage,
      final byte[] colorImage) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBackImage.acquire();
    int _argIndex = 1;
    // Same null handling as saveFrontImages, applied to imageBack and imageBackColor.
    if (bwImage == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, bwImage);
    }
    _argIndex = 2;
    if (colorImage == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, colorImage);
    }
    _argIndex = 3;
    _stmt.bindString(_argIndex, member);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, itemId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateBackImage.release(_stmt);
    }
  }

  @Override
  public void updateBackResults(final String member, final long itemId,
      final String verificationResults) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBackResults.acquire();
    int _argIndex = 1;
    // The string is stored as-is in resultsBack. observeItems later passes it to splitList, so it
    // should already be in the format splitList expects.
    _stmt.bindString(_argIndex, verificationResults);
    _argIndex = 2;
    _stmt.bindString(_argIndex, member);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, itemId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateBackResults.release(_stmt);
    }
  }

  @Override
  public void deleteItemAndImages(final String member, final long itemId) {
    // The inherited method runs between begin and end. If it throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back everything written in this transaction.
    __db.beginTransaction();
    try {
      super.deleteItemAndImages(member, itemId);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void createItem(final String member, final long itemId) {
    // The same single-transaction wrapper, around the inherited createItem.
    __db.beginTransaction();
    try {
      super.createItem(member, itemId);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveFrontSide(final String member, final long itemId, final byte[] bwImage,
      final byte[] colorImage, final String frontHash, final int widthFront,
      final int heightFront, final String frontResults) {
    // The same wrapper, so the front images, hash, dimensions and results saved by the inherited
    // method land together or not at all.
    __db.beginTransaction();
    try {
      super.saveFrontSide(member, itemId, bwImage, colorImage, frontHash, widthFront, heightFront, frontResults);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveBackSide(final String member, final long itemId, final byte[] bwImage,
      final byte[] colorImage, final String backHash, final int widthBack,
      final int heightBack) {
    // The same wrapper for the back side, which receives no results argument.
    __db.beginTransaction();
    try {
      super.saveBackSide(member, itemId, bwImage, colorImage, backHash, widthBack, heightBack);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public byte[] getBwBackImage(final String member, final long itemId) {
    // Column index 0 is used because the SELECT names exactly one column. If several rows matched,
    // only the first would be read.
    final String _sql = "SELECT imageBack FROM DepositImage WHERE member = ? AND itemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, member);
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final byte[] _result;
      // Both outcomes give null, a missing row and a NULL blob, so the caller cannot tell them
      // apart.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getBlob(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Releasing in the finally block returns the query to Room's pool even when reading throws,
      // and it must not be used after this.
      _statement.release();
    }
  }

  @Override
  public byte[] getBwFrontImage(final String member, final long itemId) {
    // The black-and-white front image is stored in the imageFront column.
    final String _sql = "SELECT imageFront FROM DepositImage WHERE member = ? AND itemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, member);
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final byte[] _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getBlob(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public byte[] getColorBackImage(final String member, final long itemId) {
    // The colour back image is stored in the imageBackColor column.
    final String _sql = "SELECT imageBackColor FROM DepositImage WHERE member = ? AND itemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, member);
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final byte[] _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getBlob(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public byte[] getColorFrontImage(final String member, final long itemId) {
    // The colour front image is stored in the imageFrontColor column.
    final String _sql = "SELECT imageFrontColor FROM DepositImage WHERE member = ? AND itemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, member);
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final byte[] _result;
      // Returns null both when no row exists for this key and when the blob was cleared by
      // deleteImage.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getBlob(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
