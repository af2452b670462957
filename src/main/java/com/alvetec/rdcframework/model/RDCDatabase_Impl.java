/*
 * Defines the Room database for deposits: it creates, drops, validates and clears four SQLite
 * tables, and hands out one data-access object per table group. RoomOpenHelper drives the
 * anonymous delegate: createAllTables runs for a new file, onValidateSchema checks an existing
 * file against the expected layout, and onOpen enables foreign keys and starts change tracking.
 * Deposit is the parent table; DepositItem and DepositHistory reference it by member, and
 * DepositImage references DepositItem, all with cascading deletes. The three DAO getters each
 * build their object once and share this database instance with it.
 */
package com.alvetec.rdcframework.model;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "ConstantConditions"})
public final class RDCDatabase_Impl extends RDCDatabase
{
    // Null until depositDao() first runs, then holds the one instance returned to every caller;
    // volatile makes the unlocked read see a fully built object.
    private volatile DepositDao depositDao;

    // Filled once by depositItemDao(), under the same rules as depositDao.
    private volatile DepositItemDao depositItemDao;

    // Filled once by depositHistoryDao(), under the same rules as depositDao.
    private volatile DepositHistoryDao depositHistoryDao;

    @Override
    protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration)
    {
        // The integer passed to the delegate is the schema version that RoomOpenHelper compares
        // with the file's stored version to decide between create, migrate or plain open.
        final androidx.room.RoomOpenHelper openHelper = new androidx.room.RoomOpenHelper(configuration, new androidx.room.RoomOpenHelper.Delegate(20240401) {
            @Override
            public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // The primary key is member alone, so the table holds at most one row per member;
                // depositId is stored but is not part of the key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Deposit` (`member` TEXT NOT NULL, `depositId` INTEGER NOT NULL, `actionId` TEXT, `actionDescription` TEXT, `memo` TEXT, `notes` TEXT, PRIMARY KEY(`member`))");
                // Items are keyed by (member, itemId), and deleting a member's Deposit row deletes
                // its items through ON DELETE CASCADE.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DepositItem` (`member` TEXT NOT NULL, `itemId` INTEGER NOT NULL, `micrAuxOnUs` TEXT, `micrRouting` TEXT, `micrField4` TEXT, `micrAccount` TEXT, `micrTrancode` TEXT, `amount` REAL NOT NULL, `amountCAR` REAL NOT NULL, `frontHash` TEXT NOT NULL, `backHash` TEXT NOT NULL, `widthFront` INTEGER NOT NULL, `heightFront` INTEGER NOT NULL, `widthBack` INTEGER NOT NULL, `heightBack` INTEGER NOT NULL, `resultsFront` TEXT NOT NULL, `resultsBack` TEXT NOT NULL, PRIMARY KEY(`member`, `itemId`), FOREIGN KEY(`member`) REFERENCES `Deposit`(`member`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // The foreign key covers both key columns, so each image row belongs to exactly
                // one item and is removed when that item is removed; all four image columns may be
                // null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DepositImage` (`member` TEXT NOT NULL, `itemId` INTEGER NOT NULL, `imageFront` BLOB, `imageFrontColor` BLOB, `imageBack` BLOB, `imageBackColor` BLOB, PRIMARY KEY(`member`, `itemId`), FOREIGN KEY(`member`, `itemId`) REFERENCES `DepositItem`(`member`, `itemId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // History rows are keyed by (member, depositId) but reference Deposit only through
                // member, so every history row for a member goes when that member's Deposit row is
                // deleted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DepositHistory` (`member` TEXT NOT NULL, `depositId` INTEGER NOT NULL, `depositStatus` TEXT NOT NULL, `accountNumber` TEXT NOT NULL, `releaseTimestamp` TEXT NOT NULL, `adminReleaseTimestamp` TEXT, `items` INTEGER NOT NULL, `amount` REAL NOT NULL, `memo` TEXT, `notes` TEXT, PRIMARY KEY(`member`, `depositId`), FOREIGN KEY(`member`) REFERENCES `Deposit`(`member`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Room keeps the schema identity hash in this table; the fixed id makes INSERT OR
                // REPLACE overwrite a single row instead of adding more.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '44ce4090092094640cf15d41475e5335')");
            }

            @Override
            public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Deposit`");
                _db.execSQL("DROP TABLE IF EXISTS `DepositItem`");
                _db.execSQL("DROP TABLE IF EXISTS `DepositImage`");
                _db.execSQL("DROP TABLE IF EXISTS `DepositHistory`");
                // The callback list is read once into a local, and the loop tolerates a null list.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if(_callbacks != null) for(RoomDatabase.Callback _callback : _callbacks) _callback.onDestructiveMigration(_db);
            }

            @Override
            public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if(_callbacks != null) for(RoomDatabase.Callback _callback : _callbacks) _callback.onCreate(_db);
            }

            @Override
            public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // mDatabase must be set before the tracker is initialised and before the callbacks
                // run, since both work through this connection.
                mDatabase = _db;
                _db.execSQL("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(_db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if(_callbacks != null) for(RoomDatabase.Callback _callback : _callbacks) _callback.onOpen(_db);
            }

            @Override
            public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Runs before any migration step so that full-text sync triggers cannot act on
                // tables while they are being altered.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
            }

            // Builds the expected TableInfo for each table, reads the real one from the file, and
            // returns a failure at the first mismatch, checking Deposit, DepositItem, DepositImage
            // and DepositHistory in that order; the message shows both layouts.
            @Override
            public androidx.room.RoomOpenHelper.ValidationResult onValidateSchema(
                    androidx.sqlite.db.SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsDeposit = new HashMap<>(6);
                // The fourth argument is the column's position in the primary key, with 0 meaning
                // not part of it; here member is 1, the only key column of Deposit.
                _columnsDeposit.put("member", new androidx.room.util.TableInfo.Column(
                        "member", "TEXT", true, 1, null, 1));
                _columnsDeposit.put("depositId", new androidx.room.util.TableInfo.Column(
                        "depositId", "INTEGER", true, 0, null, 1));
                _columnsDeposit.put("actionId", new androidx.room.util.TableInfo.Column(
                        "actionId", "TEXT", false, 0, null, 1));
                _columnsDeposit.put("actionDescription", new androidx.room.util.TableInfo.Column(
                        "actionDescription", "TEXT", false, 0, null, 1));
                _columnsDeposit.put("memo", new androidx.room.util.TableInfo.Column(
                        "memo", "TEXT", false, 0, null, 1));
                _columnsDeposit.put("notes", new androidx.room.util.TableInfo.Column(
                        "notes", "TEXT", false, 0, null, 1));
                // No foreign keys or indices are expected, so an extra index found in the file
                // would make the comparison fail.
                final HashSet<TableInfo.ForeignKey> _foreignKeysDeposit = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesDeposit = new HashSet<>(0);
                final TableInfo _infoDeposit = new TableInfo("Deposit", _columnsDeposit, _foreignKeysDeposit, _indicesDeposit);
                // TableInfo.read reads the columns, foreign keys and indices of the named table
                // from the open database, so equals compares like with like.
                final TableInfo _existingDeposit = TableInfo.read(_db, "Deposit");
                if (!_infoDeposit.equals(_existingDeposit)) {
                    // The message names the mapped class, DepositBase, which differs from the
                    // table name.
                    return new androidx.room.RoomOpenHelper.ValidationResult(false, "Deposit(com.alvetec.rdcframework.model.DepositBase).\n"
                            + " Expected:\n" + _infoDeposit + "\n"
                            + " Found:\n" + _existingDeposit);
                }
                final HashMap<String, TableInfo.Column> _columnsDepositItem = new HashMap<>(17);
                _columnsDepositItem.put("member", new androidx.room.util.TableInfo.Column(
                        "member", "TEXT", true, 1, null, 1));
                // Position 2 after member at 1 matches PRIMARY KEY(`member`, `itemId`) in the
                // create statement; swapping the positions would fail validation.
                _columnsDepositItem.put("itemId", new androidx.room.util.TableInfo.Column(
                        "itemId", "INTEGER", true, 2, null, 1));
                _columnsDepositItem.put("micrAuxOnUs", new androidx.room.util.TableInfo.Column(
                        "micrAuxOnUs", "TEXT", false, 0, null, 1));
                _columnsDepositItem.put("micrRouting", new androidx.room.util.TableInfo.Column(
                        "micrRouting", "TEXT", false, 0, null, 1));
                _columnsDepositItem.put("micrField4", new androidx.room.util.TableInfo.Column(
                        "micrField4", "TEXT", false, 0, null, 1));
                _columnsDepositItem.put("micrAccount", new androidx.room.util.TableInfo.Column(
                        "micrAccount", "TEXT", false, 0, null, 1));
                _columnsDepositItem.put("micrTrancode", new androidx.room.util.TableInfo.Column(
                        "micrTrancode", "TEXT", false, 0, null, 1));
                _columnsDepositItem.put("amount", new androidx.room.util.TableInfo.Column(
                        "amount", "REAL", true, 0, null, 1));
                _columnsDepositItem.put("amountCAR", new androidx.room.util.TableInfo.Column(
                        "amountCAR", "REAL", true, 0, null, 1));
                _columnsDepositItem.put("frontHash", new androidx.room.util.TableInfo.Column(
                        "frontHash", "TEXT", true, 0, null, 1));
                _columnsDepositItem.put("backHash", new androidx.room.util.TableInfo.Column(
                        "backHash", "TEXT", true, 0, null, 1));
                _columnsDepositItem.put("widthFront", new androidx.room.util.TableInfo.Column(
                        "widthFront", "INTEGER", true, 0, null, 1));
                _columnsDepositItem.put("heightFront", new androidx.room.util.TableInfo.Column(
                        "heightFront", "INTEGER", true, 0, null, 1));
                _columnsDepositItem.put("widthBack", new androidx.room.util.TableInfo.Column(
                        "widthBack", "INTEGER", true, 0, null, 1));
                _columnsDepositItem.put("heightBack", new androidx.room.util.TableInfo.Column(
                        "heightBack", "INTEGER", true, 0, null, 1));
                _columnsDepositItem.put("resultsFront", new androidx.room.util.TableInfo.Column(
                        "resultsFront", "TEXT", true, 0, null, 1));
                _columnsDepositItem.put("resultsBack", new androidx.room.util.TableInfo.Column(
                        "resultsBack", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDepositItem = new HashSet<>(1);
                // The arguments are the referenced table, the delete action, the update action,
                // the local columns and the referenced columns, matching the create statement's
                // CASCADE and NO ACTION.
                _foreignKeysDepositItem.add(new TableInfo.ForeignKey("Deposit",
                        "CASCADE", "NO ACTION", Arrays.asList("member"), Arrays.asList("member")));
                final HashSet<TableInfo.Index> _indicesDepositItem = new HashSet<>(0);
                final TableInfo _infoDepositItem = new TableInfo("DepositItem", _columnsDepositItem, _foreignKeysDepositItem, _indicesDepositItem);
                final TableInfo _existingDepositItem = TableInfo.read(_db, "DepositItem");
                if (!_infoDepositItem.equals(_existingDepositItem)) {
                    return new androidx.room.RoomOpenHelper.ValidationResult(false, "DepositItem(com.alvetec.rdcframework.model.DepositItem).\n"
                            + " Expected:\n" + _infoDepositItem + "\n"
                            + " Found:\n" + _existingDepositItem);
                }
                // The expected columns repeat the DepositImage create statement: member and itemId
                // form the key, and the four image blobs are nullable.
                final HashMap<String, TableInfo.Column> _columnsDepositImage = new HashMap<>(6);
                _columnsDepositImage.put("member", new androidx.room.util.TableInfo.Column(
                        "member", "TEXT", true, 1, null, 1));
                _columnsDepositImage.put("itemId", new androidx.room.util.TableInfo.Column(
                        "itemId", "INTEGER", true, 2, null, 1));
                _columnsDepositImage.put("imageFront", new androidx.room.util.TableInfo.Column(
                        "imageFront", "BLOB", false, 0, null, 1));
                _columnsDepositImage.put("imageFrontColor", new androidx.room.util.TableInfo.Column(
                        "imageFrontColor", "BLOB", false, 0, null, 1));
                _columnsDepositImage.put("imageBack", new androidx.room.util.TableInfo.Column(
                        "imageBack", "BLOB", false, 0, null, 1));
                _columnsDepositImage.put("imageBackColor", new androidx.room.util.TableInfo.Column(
                        "imageBackColor", "BLOB", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDepositImage = new HashSet<>(1);
                // Both key columns are listed in the same order on each side, as in the composite
                // foreign key of the create statement.
                _foreignKeysDepositImage.add(new TableInfo.ForeignKey("DepositItem",
                        "CASCADE", "NO ACTION", Arrays.asList("member", "itemId"), Arrays.asList("member", "itemId")));
                final HashSet<TableInfo.Index> _indicesDepositImage = new HashSet<>(0);
                final TableInfo _infoDepositImage = new TableInfo("DepositImage", _columnsDepositImage, _foreignKeysDepositImage, _indicesDepositImage);
                final TableInfo _existingDepositImage = TableInfo.read(_db, "DepositImage");
                if (!_infoDepositImage.equals(_existingDepositImage)) {
                    return new androidx.room.RoomOpenHelper.ValidationResult(false, "DepositImage(com.alvetec.rdcframework.model.DepositImage).\n"
                            + " Expected:\n" + _infoDepositImage + "\n"
                            + " Found:\n" + _existingDepositImage);
                }
                // DepositHistory expects ten columns, with member and depositId as key positions 1
                // and 2.
                final HashMap<String, TableInfo.Column> _columnsDepositHistory = new HashMap<>(10);
                _columnsDepositHistory.put("member", new androidx.room.util.TableInfo.Column(
                        "member", "TEXT", true, 1, null, 1));
                _columnsDepositHistory.put("depositId", new androidx.room.util.TableInfo.Column(
                        "depositId", "INTEGER", true, 2, null, 1));
                _columnsDepositHistory.put("depositStatus", new androidx.room.util.TableInfo.Column(
                        "depositStatus", "TEXT", true, 0, null, 1));
                _columnsDepositHistory.put("accountNumber", new androidx.room.util.TableInfo.Column(
                        "accountNumber", "TEXT", true, 0, null, 1));
                _columnsDepositHistory.put("releaseTimestamp", new androidx.room.util.TableInfo.Column(
                        "releaseTimestamp", "TEXT", true, 0, null, 1));
                _columnsDepositHistory.put("adminReleaseTimestamp", new androidx.room.util.TableInfo.Column(
                        "adminReleaseTimestamp", "TEXT", false, 0, null, 1));
                _columnsDepositHistory.put("items", new androidx.room.util.TableInfo.Column(
                        "items", "INTEGER", true, 0, null, 1));
                _columnsDepositHistory.put("amount", new androidx.room.util.TableInfo.Column(
                        "amount", "REAL", true, 0, null, 1));
                _columnsDepositHistory.put("memo", new androidx.room.util.TableInfo.Column(
                        "memo", "TEXT", false, 0, null, 1));
                _columnsDepositHistory.put("notes", new androidx.room.util.TableInfo.Column(
                        "notes", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDepositHistory = new HashSet<>(1);
                _foreignKeysDepositHistory.add(new TableInfo.ForeignKey("Deposit",
                        "CASCADE", "NO ACTION", Arrays.asList("member"), Arrays.asList("member")));
                final HashSet<TableInfo.Index> _indicesDepositHistory = new HashSet<>(0);
                final TableInfo _infoDepositHistory = new TableInfo("DepositHistory", _columnsDepositHistory, _foreignKeysDepositHistory, _indicesDepositHistory);
                final TableInfo _existingDepositHistory = TableInfo.read(_db, "DepositHistory");
                if (!_infoDepositHistory.equals(_existingDepositHistory)) {
                    return new androidx.room.RoomOpenHelper.ValidationResult(false, "DepositHistory(com.alvetec.rdcframework.model.DepositHistory).\n"
                            + " Expected:\n" + _infoDepositHistory + "\n"
                            + " Found:\n" + _existingDepositHistory);
                }
                // Reached only when all four tables matched.
                return new androidx.room.RoomOpenHelper.ValidationResult(true, null);
            }
        }, "44ce4090092094640cf15d41475e5335", "9ebcdf5000227f324318a41015b47023");
        // Registering openHelper as the callback lets the SQLite helper forward create, upgrade,
        // downgrade and open events to the delegate above.
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(openHelper)
            .build();
        // The configured factory decides which SupportSQLiteOpenHelper implementation backs the
        // database.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected androidx.room.InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so the tracker watches only the four named tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "Deposit","DepositItem","DepositImage","DepositHistory");
    }

    @Override
    public void clearAllTables() {
        // Clearing runs blocking statements and is rejected on the main thread.
        super.assertNotMainThread();
        final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Postpones foreign-key checks to commit, so deleting the parent Deposit rows before
            // the child tables cannot fail partway through.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            // Deposit is cleared first; the cascades also remove DepositItem, DepositImage and
            // DepositHistory rows, and the later deletes remove any remaining rows.
            _db.execSQL("DELETE FROM `Deposit`");
            _db.execSQL("DELETE FROM `DepositItem`");
            _db.execSQL("DELETE FROM `DepositImage`");
            _db.execSQL("DELETE FROM `DepositHistory`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after the transaction ends so the write-ahead log is copied back into the main
            // file; the returned cursor is closed at once because only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped if the caller still has an
            // outer one open; the file then keeps its freed pages.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    // Maps each DAO interface to the converter classes it needs, so the database can check at
    // build time that all of them were supplied.
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(DepositDao.class, DepositDao_Impl.getRequiredConverters());
        // DepositItemDao gets an empty list, meaning it needs no type converters.
        _typeConvertersMap.put(DepositItemDao.class, DepositItemDao_Impl.getEmptyList());
        _typeConvertersMap.put(DepositHistoryDao.class, DepositHistoryDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<androidx.room.migration.Migration> getAutoMigrations(
            final Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecsMap) {
        // No automatic migrations exist, so any schema change depends on migrations supplied in
        // the database configuration.
        return new ArrayList<androidx.room.migration.Migration>();
    }

    // DAOs are created lazily with double-checked locking on the volatile fields
    @Override
    public DepositDao depositDao() {
        // Once the field is set, calls return without taking the lock.
        if (depositDao != null) {
            return depositDao;
        } else {
            synchronized(this) {
                // Re-checked under the lock because another thread may have built the DAO while
                // this one was waiting.
                if(depositDao == null) {
                    depositDao = new DepositDao_Impl(this);
                }
                return depositDao;
            }
        }
    }

    @Override
    public DepositItemDao depositItemDao() {
        // Same pattern as depositDao(): an unlocked read first, then a locked re-check before
        // creation.
        if (depositItemDao != null) {
            return depositItemDao;
        } else {
            synchronized(this) {
                if(depositItemDao == null) {
                    depositItemDao = new DepositItemDao_Impl(this);
                }
                return depositItemDao;
            }
        }
    }

    @Override
    public DepositHistoryDao depositHistoryDao() {
        // Same pattern as depositDao(), so each DepositHistoryDao_Impl is built at most once per
        // database.
        if (depositHistoryDao != null) {
            return depositHistoryDao;
        } else {
            synchronized(this) {
                if(depositHistoryDao == null) {
                    depositHistoryDao = new DepositHistoryDao_Impl(this);
                }
                return depositHistoryDao;
            }
        }
    }
}
