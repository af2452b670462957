/*
 * Implements the Room database for two analytics tables. It builds the invalidation tracker and
 * the open helper, empties the tables on request, and hands out lazily created event and dashboard
 * DAOs. Every SQL statement, table name, column name and schema hash used here is produced at run
 * time by one of three string decoders. Each decoder writes its result into a one-element out
 * array, which the caller casts and interns. The anonymous RoomOpenHelper.Delegate creates, drops
 * and validates the schema, reaching the database's callbacks, mDatabase and invalidation tracker
 * through the package-level static accessors near the end of the class.
 */
package com.pelvinex.mobileEnablement.mepAnalytics.database;

import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.pelvinex.mobileEnablement.displayCard.cipher.CharCipher;
import com.pelvinex.mobileEnablement.displayCard.cipher.CharStreamState;
import com.pelvinex.mobileEnablement.displayCard.cipher.DecodeState;
import com.pelvinex.mobileEnablement.displayCard.dao.DashboardDao;
import com.pelvinex.mobileEnablement.displayCard.dao.DashboardDaoImpl;
import com.pelvinex.mobileEnablement.displayCard.dao.EventDao;
import com.pelvinex.mobileEnablement.displayCard.dao.EventDaoImpl;
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Final Room implementation of MepAnalyticsDatabase. The suppressed warnings cover code such as
 * the unchecked generic cast in sneakyThrow and the deprecated String(byte[], int) constructor
 * used by the name builders.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MepAnalyticsDatabase_Impl extends MepAnalyticsDatabase {

    // Delta table read by decodeMethodName. It is assigned by initNameData from the static
    // initializer, which finishes before any static method of this class can run.
    public static byte[] nameData = null;

    public static int nameSeed = 0;

    // Counters that only drive the opaque branch conditions below.
    private static int decodeIndex;

    private static int decodeParity;

    private static int callIndex;

    private static int callParity;

    // Key handed to CharCipher.prepare after an XOR with a fixed constant, and passed unchanged as
    // the third argument of the per-character transform in decode. It is set once in the static
    // initializer.
    private static long cipherKey;

    // Volatile, so the unsynchronized first read in getEventDao sees a fully constructed
    // EventDaoImpl that another thread published inside the lock.
    private volatile EventDao _eventDao;

    // Volatile for the same double-checked publication in getDashboardDao.
    private volatile DashboardDao _dashboardDao;

    // Gives Room an InvalidationTracker over two decoded table names. It passes no shadow tables
    // and no view-to-table mappings, because both maps are empty. Room calls this while it sets up
    // the database, and the tracker later tells observers when one of these tables was written.
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> shadowTables = new HashMap<>(0);
        final HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        int firstSalt = -TextUtils.indexOf("", '0', 0);
        // The tracker gives each table an id from its position in this array, so the order of the
        // two names fixes their ids.
        String[] tableNames = new String[2];
        Object[] firstOut = new Object[1];
        decode("", firstSalt, firstOut);
        // decode either fills out[0] or throws; it never returns with out[0] left unset. That
        // makes the cast and intern here depend only on decode completing.
        tableNames[0] = ((String) firstOut[0]).intern();
        int secondSalt = KeyEvent.normalizeMetaState(0) + 1;
        Object[] secondOut = new Object[1];
        decode("", secondSalt, secondOut);
        tableNames[1] = ((String) secondOut[0]).intern();
        InvalidationTracker tracker = new InvalidationTracker(this, shadowTables, viewTables, tableNames);
        // Counter update only. With callIndex at its initial 0, step is 109 and callParity becomes
        // 109.
        int step = callIndex + 109;
        callParity = step % 128;
        int parity = step % 2;
        return tracker;
    }

    // Empties the tables by running two decoded statements inside one transaction. It then runs a
    // decoded query and, when no transaction is open, one more decoded statement. If either
    // statement throws, the transaction is ended without being marked successful, a follow-up
    // query and statement still run, and the caught throwable is rethrown.
    @Override
    public void clearAllTables() {
        int step = callIndex + 19;
        callParity = step % 128;
        int parity = step % 2;
        // Fails fast when called on the main thread, before the database is opened or changed.
        super.assertNotMainThread();
        // Fetched before the transaction starts, so the catch block can also use it for its
        // follow-up calls.
        final SupportSQLiteDatabase database = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            int firstSalt = -TextUtils.indexOf("", '0', 0, 0);
            Object[] firstOut = new Object[1];
            decode("", firstSalt, firstOut);
            database.execSQL(((String) firstOut[0]).intern());
            int secondSalt = View.MeasureSpec.getMode(0) + 1;
            Object[] secondOut = new Object[1];
            decode("", secondSalt, secondOut);
            database.execSQL(((String) secondOut[0]).intern());
            // This is the last step of the try. A failure in either execSQL therefore leaves the
            // transaction unmarked, and endTransaction rolls back both statements.
            super.setTransactionSuccessful();
        } catch (Throwable thrown) {
            // Ends the transaction first. Because setTransactionSuccessful was not reached, the
            // changes made by the statements are discarded.
            super.endTransaction();
            int rollbackQuerySalt = 1 - (ViewConfiguration.getKeyRepeatTimeout() >> 16);
            Object[] rollbackQueryOut = new Object[1];
            decode("", rollbackQuerySalt, rollbackQueryOut);
            // The cursor is closed at once; only running the query matters, not its rows.
            database.query(((String) rollbackQueryOut[0]).intern()).close();
            // The extra statement runs only when no transaction is open on this connection, so an
            // enclosing transaction suppresses it.
            if (!database.inTransaction()) {
                long uptimeMillis = SystemClock.uptimeMillis();
                // The salt is the sign of SystemClock.uptimeMillis(): -1, 0 or 1. Once the clock
                // has advanced past zero it is 1.
                int rollbackStatementSalt = uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1;
                Object[] rollbackStatementOut = new Object[1];
                decode("", rollbackStatementSalt, rollbackStatementOut);
                database.execSQL(((String) rollbackStatementOut[0]).intern());
                int next = callIndex + 45;
                callParity = next % 128;
                int nextParity = next % 2;
            }
            // Rethrows the caught throwable after the follow-up work, so callers still see the
            // failure. If the follow-up query or statement itself throws, that exception
            // propagates instead.
            throw thrown;
        }
        // On the success path the transaction is committed here, before the follow-up query runs.
        super.endTransaction();
        float length = PointF.length(0.0F, 0.0F);
        // The salt is the sign of the vector length plus one. PointF.length(0, 0) is 0, so
        // querySalt is 1.
        int querySalt = (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 1;
        Object[] queryOut = new Object[1];
        decode("", querySalt, queryOut);
        database.query(((String) queryOut[0]).intern()).close();
        if (!database.inTransaction()) {
            // The salt for the last statement is chosen by the parity of callParity + 59. For
            // example, with callIndex 0 on entry, the first step of this method sets callParity to
            // 19. statementStep is then 78, callIndex becomes 78, and the even step selects the
            // second salt expression.
            int statementStep = callParity + 59;
            callIndex = statementStep % 128;
            Object statement;
            if (statementStep % 2 != 0) {
                int statementSalt = ViewConfiguration.getDoubleTapTimeout() % 56;
                Object[] statementOut = new Object[1];
                decode("", statementSalt, statementOut);
                statement = statementOut[0];
            } else {
                int statementSalt = 1 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
                Object[] statementOut = new Object[1];
                decode("", statementSalt, statementOut);
                statement = statementOut[0];
            }
            database.execSQL(((String) statement).intern());
        }
    }

    // Builds the SupportSQLiteOpenHelper that Room uses for its connections. The anonymous
    // delegate supplies table creation, dropping, callbacks and validation for schema version 1.
    // RoomOpenHelper wraps it with the identity and legacy hashes, and the configured factory
    // creates the helper under databaseConfiguration.name.
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration databaseConfiguration) {
        // Captures this for the delegate, which passes it to the static accessors to reach
        // mCallbacks, mDatabase and the invalidation tracker.
        final MepAnalyticsDatabase_Impl owner = this;
        // The 1 is the schema version. RoomOpenHelper compares it with the version stored in the
        // file when deciding whether to create, migrate or just open.
        final RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            // Delta table read by decodeLookupName. It is set by initLookupData in this class's
            // static initializer.
            public static byte[] lookupData = null;
            public static int lookupSeed = 0;
            private static int textIndex;
            private static int textParity;
            private static int delegateIndex;
            private static int delegateParity;
            // After an XOR with a fixed constant, this mask is applied to every value decodeSql
            // produces.
            private static long sqlKey;
            // Source characters for decodeText. Each entry is first mapped through a reflected
            // transform, and then a window of the mapped copy is cut out.
            private static char[] charTable;

            static {
                // initLookupData runs before the counters and keys are set, so lookupData is in
                // place before any decoder of this class runs.
                initLookupData();
                textIndex = 0;
                textParity = 1;
                delegateIndex = 0;
                delegateParity = 1;
                sqlKey = 5620507136837210996L;
                charTable = new char[]{};
            }

            // Decrypts an obfuscated string with the given key; the result is written to out[0].
            private static void decodeSql(String encoded, int key, Object[] out) {
                // Makes two passes over the input. The first turns each character into a long
                // through a reflected transform that also receives state, whose key field carries
                // the caller's key. The second narrows each long to a char. Throwables from
                // reflection are rethrown unchecked through sneakyThrow.
                try {
                    Object source;
                    // A null input leaves source null, so chars.length below throws. The outer
                    // catch then rethrows that throwable.
                    if (encoded != null) {
                        int step = textParity + 125;
                        textIndex = step % 128;
                        int parity = step % 2;
                        source = encoded.toCharArray();
                    } else {
                        source = encoded;
                    }
                    char[] chars = (char[]) source;
                    CharStreamState state = new CharStreamState();
                    // state.key must be set before the first reflected call, because the transform
                    // gets only the character and the state object.
                    state.key = key;
                    int length = chars.length;
                    long[] values = new long[length];
                    // The position lives in state rather than a local variable. This loop never
                    // increments it itself; it moves forward only when the reflected advance call
                    // updates state.index.
                    state.index = 0;
                    while (true) {
                        int position = state.index;
                        if (position < chars.length) {
                            int step = textIndex + 85;
                            textParity = step % 128;
                            int parity = step % 2;
                            char current = chars[position];
                            Map<Integer, Object> methods;
                            long decoded;
                            try {
                                Object[] args = new Object[3];
                                args[2] = state;
                                args[1] = state;
                                args[0] = (int) current;
                                methods = ReflectionCache.methods;
                                // Resolved Methods are cached in the shared
                                // ReflectionCache.methods map under fixed integer keys. The class
                                // load and getMethod lookup therefore happen only when a key is
                                // missing; if two threads race here, both resolve the method and
                                // the last put wins.
                                Object method = methods.get(1117257377);
                                if (method == null) {
                                    Class target = (Class) ReflectionCache.loadClass(796
                                            - View.combineMeasuredStates(0, 0),
                                            (char) (ViewConfiguration.getPressedStateDuration() >> 16),
                                            (ViewConfiguration.getFadingEdgeLength() >> 16) + 47);
                                    byte first = (byte) 0;
                                    byte second = (byte) first;
                                    Object[] nameOut = new Object[1];
                                    decodeLookupName(first, second, (byte) second, nameOut);
                                    // getMethod finds only public methods, and the null receiver
                                    // in invoke below requires the target method to be static.
                                    method = target.getMethod((String) nameOut[0], int.class, Object.class, Object.class);
                                    methods.put(1117257377, method);
                                }
                                // The boxed Long result is unboxed into decoded. A null or
                                // non-Long result fails the cast and is rethrown by the catch.
                                decoded = (Long) ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                // When the thrown object has a cause, that cause is thrown
                                // instead. This surfaces the transform's own exception rather than
                                // the wrapper Method.invoke puts around it.
                                Throwable cause = thrown.getCause();
                                if (cause != null) {
                                    throw cause;
                                }
                                throw thrown;
                            }
                            // Each value is stored masked with sqlKey XOR a fixed constant. The
                            // second pass uses the stored value as is.
                            values[position] = decoded ^ (sqlKey ^ 0x7e6e585d636d5fdL);
                            try {
                                Object[] args = {state, state};
                                // This advance call receives state twice and is the only step that
                                // moves state.index. Without it the loop would keep decoding the
                                // same position.
                                Object method = methods.get(-760800439);
                                if (method == null) {
                                    int classId = 2483 - TextUtils.indexOf("", '0', 0, 0);
                                    char classKey = (char) TextUtils.indexOf("", "");
                                    long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                                    method = ((Class) ReflectionCache.loadClass(classId, classKey,
                                            (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 46))
                                            .getMethod("", Object.class, Object.class);
                                    methods.put(-760800439, method);
                                }
                                ((Method) method).invoke(null, args);
                                continue;
                            } catch (Throwable thrown) {
                                Throwable cause = thrown.getCause();
                                if (cause != null) {
                                    throw cause;
                                }
                                throw thrown;
                            }
                        }
                        // The second pass resets state.index to 0 and narrows each stored long to
                        // a char, keeping only its low 16 bits. For example, 0x10041 becomes
                        // 0x0041.
                        char[] result = new char[length];
                        state.index = 0;
                        while (true) {
                            int slot = state.index;
                            if (slot < chars.length) {
                                result[slot] = (char) (int) values[slot];
                                try {
                                    Object[] args = {state, state};
                                    Map<Integer, Object> methods = ReflectionCache.methods;
                                    Object method = methods.get(-760800439);
                                    if (method == null) {
                                        method = ((Class) ReflectionCache.loadClass(2484
                                                - TextUtils.indexOf("", "", 0), (char) KeyEvent.normalizeMetaState(0),
                                                TextUtils.getTrimmedLength("") + 47))
                                                .getMethod("", Object.class, Object.class);
                                        methods.put(-760800439, method);
                                    }
                                    ((Method) method).invoke(null, args);
                                    // Like the first pass, this loop continues only because the
                                    // reflected call advances state.index.
                                    continue;
                                } catch (Throwable thrown) {
                                    Throwable cause = thrown.getCause();
                                    if (cause != null) {
                                        throw cause;
                                    }
                                    throw thrown;
                                }
                            }
                            String text = new String(result);
                            int step = textParity + 21;
                            textIndex = step % 128;
                            int parity = step % 2;
                            // out[0] is written only after both passes finish, so a failure at any
                            // position leaves out untouched.
                            out[0] = text;
                            return;
                        }
                    }
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            }

            // Decrypts an obfuscated string using the offset, length, shift and rotation in layout.
            private static void decodeText(String encoded, boolean reversed, int[] layout, Object[] out) {
                // layout must hold at least four entries: offset, count, shift and rotation, in
                // that order. The text is a count-character window of the mapped charTable
                // starting at offset. It is optionally rewritten character by character through
                // reflection, then rotated left, optionally reversed, and finally lowered by
                // shift.
                try {
                    Object source = encoded;
                    int step = textIndex + 29;
                    textParity = step % 128;
                    if (step % 2 == 0) {
                        throw null;
                    }
                    // The bytes of encoded act as per-position flags that choose between two
                    // reflected transforms. A null encoded leaves flags null and skips that
                    // rewriting stage.
                    byte[] flags = (byte[]) (encoded != null ? encoded.getBytes("") : source);
                    DecodeState state = new DecodeState();
                    int offset = layout[0];
                    int count = layout[1];
                    int shift = layout[2];
                    int rotation = layout[3];
                    // The mapping is written into a new array, so the static charTable itself
                    // stays unchanged.
                    char[] table = charTable;
                    if (table != null) {
                        int tableStep = textParity + 9;
                        textIndex = tableStep % 128;
                        int tableLength;
                        char[] mapped;
                        int start;
                        if (tableStep % 2 != 0) {
                            tableLength = table.length;
                            mapped = new char[tableLength];
                            start = 1;
                        } else {
                            tableLength = table.length;
                            mapped = new char[tableLength];
                            start = 0;
                        }
                        for (; start < tableLength; start++) {
                            char entry = table[start];
                            char converted;
                            try {
                                Object[] args = {(int) entry};
                                Map<Integer, Object> methods = ReflectionCache.methods;
                                Object method = methods.get(483157040);
                                if (method == null) {
                                    long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                                    int classId = 2159
                                            - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1);
                                    char classKey = (char) (Color.rgb(0, 0, 0) + 16806503);
                                    long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                                    method = ((Class) ReflectionCache.loadClass(classId, classKey,
                                            (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 45))
                                            .getMethod("", int.class);
                                    methods.put(483157040, method);
                                }
                                // Each table entry goes through a one-argument reflected transform
                                // whose Character result replaces it in the mapped copy.
                                converted = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                Throwable cause = thrown.getCause();
                                if (cause != null) {
                                    throw cause;
                                }
                                throw thrown;
                            }
                            mapped[start] = converted;
                        }
                        table = mapped;
                    }
                    char[] chars = new char[count];
                    // Requires offset + count to be no larger than the table length. Otherwise
                    // System.arraycopy throws, and the outer catch rethrows the exception.
                    System.arraycopy(table, offset, chars, 0, count);
                    if (flags != null) {
                        int flagStep = textParity + 75;
                        textIndex = flagStep % 128;
                        int flagParity = flagStep % 2;
                        char[] decoded = new char[count];
                        state.index = 0;
                        // previous starts at the zero character and afterwards carries each
                        // decoded character into the next call, so every output character depends
                        // on the one decoded before it.
                        char previous = '\0';
                        while (true) {
                            int position = state.index;
                            if (position < count) {
                                int loopStep = textIndex + 117;
                                textParity = loopStep % 128;
                                // A flag byte equal to 1 selects the first transform, and any
                                // other value the second. flags must be at least count bytes long.
                                if (loopStep % 2 == 0 ? flags[position] == 1 : flags[position] == 1) {
                                    char current = chars[position];
                                    char converted;
                                    try {
                                        Object[] args = new Object[2];
                                        args[1] = (int) previous;
                                        args[0] = (int) current;
                                        Map<Integer, Object> methods = ReflectionCache.methods;
                                        Object method = methods.get(-1850527581);
                                        if (method == null) {
                                            int classId = (byte) KeyEvent.getModifierMetaStateMask() + 442;
                                            float maxVolume = AudioTrack.getMaxVolume();
                                            Class target = (Class) ReflectionCache.loadClass(classId,
                                                    (char) (2028 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)),
                                                    54 - (ViewConfiguration.getKeyRepeatDelay() >> 16));
                                            byte first = (byte) 0;
                                            byte second = (byte) (first + 3);
                                            Object[] nameOut = new Object[1];
                                            decodeLookupName(first, second, (byte) (second - 3), nameOut);
                                            String name = (String) nameOut[0];
                                            Class[] types = new Class[2];
                                            types[1] = types[0] = int.class;
                                            method = target.getMethod(name, types);
                                            methods.put(-1850527581, method);
                                        }
                                        converted = (Character) ((Method) method).invoke(null, args);
                                    } catch (Throwable thrown) {
                                        Throwable cause = thrown.getCause();
                                        if (cause != null) {
                                            throw cause;
                                        }
                                        throw thrown;
                                    }
                                    decoded[position] = converted;
                                } else {
                                    char current = chars[position];
                                    char converted;
                                    try {
                                        Object[] args = new Object[2];
                                        args[1] = (int) previous;
                                        args[0] = (int) current;
                                        Map<Integer, Object> methods = ReflectionCache.methods;
                                        Object method = methods.get(1398093311);
                                        if (method == null) {
                                            int classId = 843 - (ViewConfiguration.getFadingEdgeLength() >> 16);
                                            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                                            float minVolume = AudioTrack.getMinVolume();
                                            Class target = (Class) ReflectionCache.loadClass(classId,
                                                    (char) (36387
                                                    - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)),
                                                    (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 47);
                                            byte first = (byte) 0;
                                            Object[] nameOut = new Object[1];
                                            decodeLookupName(first, (byte) (first | 6), first, nameOut);
                                            String name = (String) nameOut[0];
                                            Class[] types = new Class[2];
                                            types[1] = types[0] = int.class;
                                            method = target.getMethod(name, types);
                                            methods.put(1398093311, method);
                                        }
                                        converted = (Character) ((Method) method).invoke(null, args);
                                    } catch (Throwable thrown) {
                                        Throwable cause = thrown.getCause();
                                        if (cause != null) {
                                            throw cause;
                                        }
                                        throw thrown;
                                    }
                                    decoded[position] = converted;
                                }
                                // previous is read back from decoded at the current state.index,
                                // so this must happen before the advance call moves the index.
                                previous = decoded[state.index];
                                try {
                                    Object[] args = {state, state};
                                    Map<Integer, Object> methods = ReflectionCache.methods;
                                    Object method = methods.get(-21365627);
                                    if (method == null) {
                                        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                                        Class target = (Class) ReflectionCache.loadClass((complexToFraction
                                                > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 1734,
                                                (char) ((android.os.Process.myPid() >> 22) + 10182),
                                                TextUtils.indexOf("", '0', 0) + 47);
                                        byte first = (byte) 0;
                                        byte second = (byte) (first + 1);
                                        Object[] nameOut = new Object[1];
                                        decodeLookupName(first, second, (byte) (second - 1), nameOut);
                                        method = target.getMethod((String) nameOut[0], Object.class, Object.class);
                                        methods.put(-21365627, method);
                                    }
                                    ((Method) method).invoke(null, args);
                                    continue;
                                } catch (Throwable thrown) {
                                    Throwable cause = thrown.getCause();
                                    if (cause != null) {
                                        throw cause;
                                    }
                                    throw thrown;
                                }
                            }
                            // chars is replaced only after all count positions have been
                            // rewritten.
                            chars = decoded;
                            break;
                        }
                    }
                    // Rotates left by rotation. With count 5, rotation 2 and the text abcde, split
                    // is 3: copy[0..1] lands at positions 3..4 and copy[2..4] at 0..2, giving
                    // cdeab. A rotation larger than count makes split negative, and arraycopy
                    // throws.
                    if (rotation > 0) {
                        char[] copy = new char[count];
                        System.arraycopy(chars, 0, copy, 0, count);
                        int split = count - rotation;
                        System.arraycopy(copy, 0, chars, split, rotation);
                        System.arraycopy(copy, rotation, chars, 0, split);
                    }
                    // Reversal comes after rotation, and the order matters. abcde rotated by 2 and
                    // then reversed gives baedc, whereas rotating edcba by 2 would give cbaed.
                    if (reversed) {
                        int reverseStep = textParity + 37;
                        textIndex = reverseStep % 128;
                        int reverseParity = reverseStep % 2;
                        char[] copy = new char[count];
                        int position = 0;
                        while (true) {
                            state.index = position;
                            position = state.index;
                            if (position >= count) {
                                break;
                            }
                            copy[position] = chars[count - position - 1];
                            position++;
                        }
                        chars = copy;
                    }
                    // Subtracts shift from every character code; for example, 0x66 with shift 2
                    // becomes 0x64. The loop reads layout[2], the same value as shift. Char
                    // arithmetic wraps, so 0x0001 minus 2 becomes 0xFFFF.
                    if (shift > 0) {
                        state.index = 0;
                        while (true) {
                            int position = state.index;
                            if (position >= count) {
                                break;
                            }
                            int shiftStep = textParity + 67;
                            int shiftIndex = textIndex = shiftStep % 128;
                            int shiftParity = shiftStep % 2;
                            chars[position] -= layout[2];
                            position++;
                            state.index = position;
                            int shiftNext = shiftIndex + 7;
                            textParity = shiftNext % 128;
                            int shiftNextParity = shiftNext % 2;
                        }
                    }
                    // Written only after all stages finish, so a failure at any stage leaves out
                    // untouched.
                    out[0] = new String(chars);
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            }

            // Builds a reflective method name from lookupData.
            private static void decodeLookupName(byte base, int shift, short offset, Object[] out) {
                // Produces 1 - 4*base bytes. The first byte is 103 - shift, and each later one
                // adds the next lookupData byte, read upward from index 4 - 2*offset. For example,
                // base -1 gives five bytes and reads four deltas. Every call site in this class
                // passes base 0, which writes one byte and returns before lookupData is read.
                int cursor = 4 - offset * 2;
                int scaled = base * 4;
                byte[] data = lookupData;
                int value = 103 - shift;
                byte[] result = new byte[1 - scaled];
                int last = 0 - scaled;
                int count;
                if (data == null) {
                    cursor++;
                    count = 0;
                    value = last + value;
                } else {
                    count = 0;
                }
                while (true) {
                    result[count] = (byte) value;
                    int nextCount = count + 1;
                    if (count == last) {
                        // new String(bytes, 0) is the deprecated high-byte constructor. Each byte
                        // becomes a char whose high byte is 0, so a byte of -1 yields 0x00FF.
                        out[0] = new String(result, 0);
                        return;
                    }
                    byte delta = data[cursor];
                    cursor++;
                    count = nextCount;
                    value += delta;
                }
            }

            // Assigns lookupData and lookupSeed; it is called from the delegate's static
            // initializer.
            static void initLookupData() {
                lookupData = new byte[]{};
                lookupSeed = 30;
            }

            // Runs four decoded statements, in fixed order, on the database that RoomOpenHelper is
            // creating. RoomOpenHelper calls this for a fresh database before onCreate, and again
            // after dropAllTables during a destructive migration.
            @Override
            public void createAllTables(final SupportSQLiteDatabase sqLiteDatabase) {
                int step = delegateParity + 69;
                delegateIndex = step % 128;
                int parity = step % 2;
                // Color.argb(0, 0, 0, 0) packs to 0, so firstKey is 53047.
                int firstKey = 53047 - Color.argb(0, 0, 0, 0);
                Object[] firstOut = new Object[1];
                decodeSql("", firstKey, firstOut);
                sqLiteDatabase.execSQL(((String) firstOut[0]).intern());
                int secondKey = 1237 - (ViewConfiguration.getTapTimeout() >> 16);
                Object[] secondOut = new Object[1];
                decodeSql("", secondKey, secondOut);
                sqLiteDatabase.execSQL(((String) secondOut[0]).intern());
                long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                int thirdKey = (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) + 10686;
                Object[] thirdOut = new Object[1];
                decodeSql("", thirdKey, thirdOut);
                sqLiteDatabase.execSQL(((String) thirdOut[0]).intern());
                int fourthKey = 56299 - (android.os.Process.getThreadPriority(0) + 20 >> 6);
                Object[] fourthOut = new Object[1];
                decodeSql("", fourthKey, fourthOut);
                sqLiteDatabase.execSQL(((String) fourthOut[0]).intern());
                int next = delegateParity + 97;
                delegateIndex = next % 128;
                if (next % 2 != 0) {
                    throw null;
                }
            }

            // Runs two decoded statements and then gives every registered callback
            // onDestructiveMigration. RoomOpenHelper uses this when it may discard data because no
            // migration path exists, and it recreates the tables afterwards.
            @Override
            public void dropAllTables(final SupportSQLiteDatabase sqLiteDatabase) {
                int step = delegateParity + 125;
                delegateIndex = step % 128;
                int parity = step % 2;
                long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                int firstKey = 49020 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1);
                Object[] firstOut = new Object[1];
                decodeSql("", firstKey, firstOut);
                int index = 0;
                sqLiteDatabase.execSQL(((String) firstOut[0]).intern());
                int secondKey = 10709 - (ViewConfiguration.getTapTimeout() >> 16);
                Object[] secondOut = new Object[1];
                decodeSql("", secondKey, secondOut);
                sqLiteDatabase.execSQL(((String) secondOut[0]).intern());
                // mCallbacks is null when no callbacks were registered, and the loop is then
                // skipped. Otherwise the list is read again through callbacksForDrop for each
                // callback.
                if (MepAnalyticsDatabase_Impl.callbacksForDropCheck(owner) != null) {
                    int checkStep = delegateParity + 75;
                    delegateIndex = checkStep % 128;
                    int checkParity = checkStep % 2;
                    int size = MepAnalyticsDatabase_Impl.callbacksForDropSize(owner).size();
                    for (; index < size; index++) {
                        MepAnalyticsDatabase_Impl.callbacksForDrop(owner).get(index).onDestructiveMigration(sqLiteDatabase);
                    }
                }
                int next = delegateIndex + 123;
                delegateParity = next % 128;
                if (next % 2 == 0) {
                    throw null;
                }
            }

            // Tells each registered RoomDatabase.Callback, in list order, that a new database was
            // created. By this point createAllTables has already run.
            @Override
            public void onCreate(final SupportSQLiteDatabase sqLiteDatabase) {
                if (MepAnalyticsDatabase_Impl.callbacksForCreateCheck(owner) != null) {
                    int step = delegateParity + 51;
                    delegateIndex = step % 128;
                    int parity = step % 2;
                    int size = MepAnalyticsDatabase_Impl.callbacksForCreateSize(owner).size();
                    for (int i = 0; i < size; i++) {
                        MepAnalyticsDatabase_Impl.callbacksForCreate(owner).get(i).onCreate(sqLiteDatabase);
                    }
                }
                int next = delegateParity + 123;
                delegateIndex = next % 128;
                int nextParity = next % 2;
            }

            // Stores the open connection on the database and starts the invalidation tracker on it
            // before any callback's onOpen runs, so the callbacks see a usable database.
            @Override
            public void onOpen(final SupportSQLiteDatabase sqLiteDatabase) {
                MepAnalyticsDatabase_Impl.assignDatabase(owner, sqLiteDatabase);
                MepAnalyticsDatabase_Impl.initTracker(owner, sqLiteDatabase);
                if (MepAnalyticsDatabase_Impl.callbacksForOpenCheck(owner) != null) {
                    int step = delegateParity + 45;
                    delegateIndex = step % 128;
                    int size;
                    int i;
                    if (step % 2 != 0) {
                        size = MepAnalyticsDatabase_Impl.callbacksForOpenSize(owner).size();
                        i = 1;
                    } else {
                        size = MepAnalyticsDatabase_Impl.callbacksForOpenSize(owner).size();
                        i = 0;
                    }
                    // Each callback gets onOpen with the same connection, in list order.
                    for (; i < size; i++) {
                        int loopStep = delegateParity + 119;
                        delegateIndex = loopStep % 128;
                        int loopParity = loopStep % 2;
                        MepAnalyticsDatabase_Impl.callbacksForOpen(owner).get(i).onOpen(sqLiteDatabase);
                    }
                }
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase sqLiteDatabase) {
                int step = delegateIndex + 111;
                delegateParity = step % 128;
                if (step % 2 == 0) {
                    int unreachable = 78 / 0;
                }
            }

            // Before Room runs migrations, removes the triggers that keep FTS tables in sync with
            // their content tables, so that migrations can change those tables.
            @Override
            public void onPreMigrate(final SupportSQLiteDatabase sqLiteDatabase) {
                int step = delegateParity + 97;
                delegateIndex = step % 128;
                int parity = step % 2;
                DBUtil.dropFtsSyncTriggers(sqLiteDatabase);
                if (parity != 0) {
                    throw null;
                }
                int next = delegateIndex + 63;
                delegateParity = next % 128;
                if (next % 2 == 0) {
                    throw null;
                }
            }

            // Checks that both tables on disk match the expected schema. Each expected TableInfo
            // is built from decoded names and column definitions, then compared with equals
            // against TableInfo.read on the live database. The first table is checked before the
            // second. The first mismatch returns an invalid result whose message joins a decoded
            // prefix, the expected table, a decoded separator and the table that was found;
            // RoomOpenHelper treats that as a failed migration.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase sqLiteDatabase) {
                int typeKey = TextUtils.getCapsMode("", 0, 0) + 16097;
                Object[] typeOut = new Object[1];
                decodeSql("", typeKey, typeOut);
                // Decoded once and shared by several columns below. Columns with another type
                // decode their own.
                String columnType = ((String) typeOut[0]).intern();
                // The map keys are column names; the first table expects six columns.
                final HashMap<String, TableInfo.Column> hashMap = new HashMap<String, TableInfo.Column>(6);
                int column1KeyId = TextUtils.indexOf("", '0', 0) + 41334;
                Object[] column1KeyOut = new Object[1];
                decodeSql("", column1KeyId, column1KeyOut);
                String column1Key = ((String) column1KeyOut[0]).intern();
                int column1NameId = (ViewConfiguration.getWindowTouchSlop() >> 8) + 41333;
                Object[] column1NameOut = new Object[1];
                decodeSql("", column1NameId, column1NameOut);
                String column1Name = ((String) column1NameOut[0]).intern();
                // The Column arguments are name, type, notNull true, primary-key position, no
                // default value, and created-from 1, meaning the column comes from an entity.
                // Position 1 marks this column as the only primary-key column of the first table;
                // position 0 marks an ordinary column.
                hashMap.put(column1Key, new TableInfo.Column(column1Name, columnType, true, 1, null, 1));
                int column2KeyId = KeyEvent.keyCodeFromString("") + 40693;
                Object[] column2KeyOut = new Object[1];
                decodeSql("", column2KeyId, column2KeyOut);
                String column2Key = ((String) column2KeyOut[0]).intern();
                int column2NameId = TextUtils.lastIndexOf("", '0', 0) + 40694;
                Object[] column2NameOut = new Object[1];
                decodeSql("", column2NameId, column2NameOut);
                String column2Name = ((String) column2NameOut[0]).intern();
                int column2TypeId = 57571 - TextUtils.getTrimmedLength("");
                Object[] column2TypeOut = new Object[1];
                decodeSql("", column2TypeId, column2TypeOut);
                String column2Type = ((String) column2TypeOut[0]).intern();
                hashMap.put(column2Key, new TableInfo.Column(column2Name, column2Type, true, 0, null, 1));
                int[] column3KeyLayout = {};
                Object[] column3KeyOut = new Object[1];
                decodeText("", false, column3KeyLayout, column3KeyOut);
                String column3Key = ((String) column3KeyOut[0]).intern();
                int[] column3NameLayout = {};
                Object[] column3NameOut = new Object[1];
                decodeText("", false, column3NameLayout, column3NameOut);
                String column3Name = ((String) column3NameOut[0]).intern();
                int column3TypeId = 57570 - ExpandableListView.getPackedPositionChild(0L);
                Object[] column3TypeOut = new Object[1];
                decodeSql("", column3TypeId, column3TypeOut);
                String column3Type = ((String) column3TypeOut[0]).intern();
                hashMap.put(column3Key, new TableInfo.Column(column3Name, column3Type, true, 0, null, 1));
                int column4KeyId = (ViewConfiguration.getPressedStateDuration() >> 16) + 25057;
                Object[] column4KeyOut = new Object[1];
                decodeSql("", column4KeyId, column4KeyOut);
                String column4Key = ((String) column4KeyOut[0]).intern();
                // Color.blue(0) is 0, so column4NameId is 25057, the same value that column4KeyId
                // has when its shifted platform term is 0.
                int column4NameId = 25057 - Color.blue(0);
                Object[] column4NameOut = new Object[1];
                decodeSql("", column4NameId, column4NameOut);
                String column4Name = ((String) column4NameOut[0]).intern();
                hashMap.put(column4Key, new TableInfo.Column(column4Name, columnType, true, 0, null, 1));
                int[] column5KeyLayout = {};
                Object[] column5KeyOut = new Object[1];
                decodeText("", true, column5KeyLayout, column5KeyOut);
                String column5Key = ((String) column5KeyOut[0]).intern();
                int[] column5NameLayout = {};
                Object[] column5NameOut = new Object[1];
                decodeText("", true, column5NameLayout, column5NameOut);
                String column5Name = ((String) column5NameOut[0]).intern();
                hashMap.put(column5Key, new TableInfo.Column(column5Name, columnType, true, 0, null, 1));
                int column6KeyId = (ViewConfiguration.getLongPressTimeout() >> 16) + 35837;
                Object[] column6KeyOut = new Object[1];
                decodeSql("", column6KeyId, column6KeyOut);
                String column6Key = ((String) column6KeyOut[0]).intern();
                int column6NameId = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 35837;
                Object[] column6NameOut = new Object[1];
                decodeSql("", column6NameId, column6NameOut);
                String column6Name = ((String) column6NameOut[0]).intern();
                hashMap.put(column6Key, new TableInfo.Column(column6Name, columnType, true, 0, null, 1));
                // The expected foreign-key and index sets are empty.
                final HashSet<TableInfo.ForeignKey> hashSet = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> hashSet2 = new HashSet<TableInfo.Index>(0);
                int[] tableNameLayout = {};
                Object[] tableNameOut = new Object[1];
                decodeText("", true, tableNameLayout, tableNameOut);
                String tableName = ((String) tableNameOut[0]).intern();
                final TableInfo tableInfo = new TableInfo(tableName, hashMap, hashSet, hashSet2);
                int[] readNameLayout = {};
                Object[] readNameOut = new Object[1];
                decodeText("", true, readNameLayout, readNameOut);
                // The name read from disk comes from a separate decode. TableInfo.equals compares
                // names, so both decodes must yield the same text for a matching schema to pass.
                final TableInfo existing = TableInfo.read(sqLiteDatabase, ((String) readNameOut[0]).intern());
                if (!tableInfo.equals(existing)) {
                    int[] messageLayout = {};
                    Object[] messageOut = new Object[1];
                    decodeText("", false, messageLayout, messageOut);
                    String message = ((String) messageOut[0]).intern();
                    String expected = String.valueOf(tableInfo);
                    float minVolume = AudioTrack.getMinVolume();
                    // AudioTrack.getMinVolume() is 0.0, so its sign is 0 and foundKey is 50021.
                    int foundKey = 50021 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
                    Object[] foundOut = new Object[1];
                    decodeSql("", foundKey, foundOut);
                    // String concatenation renders both TableInfo values through toString, which
                    // puts the expected and found schemas side by side in the message.
                    String report = message + expected + ((String) foundOut[0]).intern() + existing;
                    return new RoomOpenHelper.ValidationResult(false, report);
                }
                // The second table expects four columns.
                final HashMap<String, TableInfo.Column> hashMap2 = new HashMap<String, TableInfo.Column>(4);
                long elapsedRealtime = SystemClock.elapsedRealtime();
                int column7KeyId = (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 41332;
                Object[] column7KeyOut = new Object[1];
                decodeSql("", column7KeyId, column7KeyOut);
                String column7Key = ((String) column7KeyOut[0]).intern();
                // '0' has no mirror, so getMirror returns '0' (48), and column7NameId is 41333.
                int column7NameId = 41381 - AndroidCharacter.getMirror('0');
                Object[] column7NameOut = new Object[1];
                decodeSql("", column7NameId, column7NameOut);
                String column7Name = ((String) column7NameOut[0]).intern();
                // Position 1 marks the only primary-key column of the second table.
                hashMap2.put(column7Key, new TableInfo.Column(column7Name, columnType, true, 1, null, 1));
                int column8KeyId = TextUtils.lastIndexOf("", '0') + 40694;
                Object[] column8KeyOut = new Object[1];
                decodeSql("", column8KeyId, column8KeyOut);
                String column8Key = ((String) column8KeyOut[0]).intern();
                int column8NameId = 40692 - ExpandableListView.getPackedPositionChild(0L);
                Object[] column8NameOut = new Object[1];
                decodeSql("", column8NameId, column8NameOut);
                String column8Name = ((String) column8NameOut[0]).intern();
                float maxVolume = AudioTrack.getMaxVolume();
                // AudioTrack.getMaxVolume() is 1.0, so its sign is 1 and column8TypeId is 57571.
                int column8TypeId = (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 57570;
                Object[] column8TypeOut = new Object[1];
                decodeSql("", column8TypeId, column8TypeOut);
                String column8Type = ((String) column8TypeOut[0]).intern();
                hashMap2.put(column8Key, new TableInfo.Column(column8Name, column8Type, true, 0, null, 1));
                int column9KeyId = (ViewConfiguration.getLongPressTimeout() >> 16) + 6637;
                Object[] column9KeyOut = new Object[1];
                decodeSql("", column9KeyId, column9KeyOut);
                String column9Key = ((String) column9KeyOut[0]).intern();
                int column9NameId = android.os.Process.getGidForName("") + 6638;
                Object[] column9NameOut = new Object[1];
                decodeSql("", column9NameId, column9NameOut);
                String column9Name = ((String) column9NameOut[0]).intern();
                hashMap2.put(column9Key, new TableInfo.Column(column9Name, columnType, true, 0, null, 1));
                int[] column10KeyLayout = {};
                Object[] column10KeyOut = new Object[1];
                decodeText("", true, column10KeyLayout, column10KeyOut);
                String column10Key = ((String) column10KeyOut[0]).intern();
                int[] column10NameLayout = {};
                Object[] column10NameOut = new Object[1];
                decodeText("", true, column10NameLayout, column10NameOut);
                String column10Name = ((String) column10NameOut[0]).intern();
                hashMap2.put(column10Key, new TableInfo.Column(column10Name, columnType, true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> hashSet3 = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> hashSet4 = new HashSet<TableInfo.Index>(0);
                // View.resolveSize(0, 0) is 0, so secondTableKey is 17609.
                // TypedValue.complexToFloat(0) is 0, so secondReadKey below is also 17609, and the
                // expected and read names come from the same key.
                int secondTableKey = View.resolveSize(0, 0) + 17609;
                Object[] secondTableOut = new Object[1];
                decodeSql("", secondTableKey, secondTableOut);
                String secondTableName = ((String) secondTableOut[0]).intern();
                final TableInfo tableInfo2 = new TableInfo(secondTableName, hashMap2, hashSet3, hashSet4);
                float complexToFloat = TypedValue.complexToFloat(0);
                int secondReadKey = 17609 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
                Object[] secondReadOut = new Object[1];
                decodeSql("", secondReadKey, secondReadOut);
                final TableInfo existing2 = TableInfo.read(sqLiteDatabase, ((String) secondReadOut[0]).intern());
                if (!tableInfo2.equals(existing2)) {
                    int[] messageLayout = {};
                    Object[] messageOut = new Object[1];
                    decodeText("", true, messageLayout, messageOut);
                    String message = ((String) messageOut[0]).intern();
                    String expected = String.valueOf(tableInfo2);
                    float maxVolume1 = AudioTrack.getMaxVolume();
                    // With getMaxVolume() at 1.0, foundKey is 50022 - 1 = 50021, the same key as
                    // the first table's separator.
                    int foundKey = 50022 - (maxVolume1 > 0.0F ? 1 : maxVolume1 == 0.0F ? 0 : -1);
                    Object[] foundOut = new Object[1];
                    decodeSql("", foundKey, foundOut);
                    String report = message + expected + ((String) foundOut[0]).intern() + existing2;
                    RoomOpenHelper.ValidationResult result = new RoomOpenHelper.ValidationResult(false, report);
                    int step = delegateParity + 97;
                    delegateIndex = step % 128;
                    int parity = step % 2;
                    return result;
                }
                // Both tables matched, so Room may continue opening; a valid result carries no
                // message.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        // RoomOpenHelper compares identityHash with the hash stored in the database file, falling
        // back to legacyHash, to detect a schema that changed without a version bump. A mismatch
        // makes opening fail.
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        int identitySalt = zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1;
        Object[] identityOut = new Object[1];
        decode("", identitySalt, identityOut);
        String identityHash = ((String) identityOut[0]).intern();
        int legacySalt = 1 - View.resolveSizeAndState(0, 0, 0);
        Object[] legacyOut = new Object[1];
        decode("", legacySalt, legacyOut);
        String legacyHash = ((String) legacyOut[0]).intern();
        final RoomOpenHelper i = new RoomOpenHelper(databaseConfiguration, delegate, identityHash, legacyHash);
        // The RoomOpenHelper is the SQLite callback, so create, upgrade and open events flow
        // through it into the delegate above.
        final SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(i).build();
        // The helper comes from the factory in the configuration, so the concrete SQLite wrapper
        // is chosen by whoever built the Room database.
        final SupportSQLiteOpenHelper openHelper = databaseConfiguration.sqliteOpenHelperFactory.create(configuration);
        int step = callParity + 19;
        callIndex = step % 128;
        int parity = step % 2;
        return openHelper;
    }

    // The list depends on counter parity. For example, with callParity at 1, step is 76, callIndex
    // becomes 76, and the even step returns an empty list.
    @Override
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        int step = callParity + 75;
        callIndex = step % 128;
        return step % 2 != 0 ? Arrays.asList(new Migration[1]) : Arrays.asList(new Migration[0]);
    }

    // Lazily creates one EventDaoImpl per database using double-checked locking. The
    // unsynchronized read returns an existing DAO without locking, and the second null check
    // inside the lock stops two racing threads from both creating one.
    @Override
    public EventDao getEventDao() {
        if (this._eventDao != null) {
            return this._eventDao;
        }
        synchronized (this) {
            if (this._eventDao == null) {
                this._eventDao = new EventDaoImpl(this);
            }
            return this._eventDao;
        }
    }

    // Same lazy, lock-guarded creation as getEventDao. Both lock on this, so they share one
    // monitor.
    @Override
    public DashboardDao getDashboardDao() {
        if (this._dashboardDao != null) {
            return this._dashboardDao;
        }
        synchronized (this) {
            if (this._dashboardDao == null) {
                this._dashboardDao = new DashboardDaoImpl(this);
            }
            return this._dashboardDao;
        }
    }

    // Returns a new empty set on each call, so Room needs no AutoMigrationSpec instances from the
    // builder.
    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        HashSet<Class<? extends AutoMigrationSpec>> specs = new HashSet<Class<? extends AutoMigrationSpec>>();
        int step = callIndex + 109;
        callParity = step % 128;
        if (step % 2 == 0) {
            int unreachable = 29 / 0;
        }
        return specs;
    }

    // Tells Room which type converter classes each DAO interface needs, as reported by its
    // implementation. Room checks these against the converters supplied to its builder.
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> hashMap = new HashMap<Class<?>, List<Class<?>>>();
        hashMap.put(EventDao.class, EventDaoImpl.getRequiredConverters());
        hashMap.put(DashboardDao.class, DashboardDaoImpl.getRequiredConverters());
        int step = callIndex + 49;
        callParity = step % 128;
        int parity = step % 2;
        return hashMap;
    }

    // Stores the open connection in RoomDatabase's mDatabase field, which Room reads later, for
    // example to check whether the database is open, and returns the same connection.
    static SupportSQLiteDatabase assignDatabase(MepAnalyticsDatabase_Impl impl, SupportSQLiteDatabase database) {
        int step = callParity + 77;
        callIndex = step % 128;
        int parity = step % 2;
        impl.mDatabase = database;
        if (parity != 0) {
            throw null;
        }
        int next = callIndex + 87;
        callParity = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
        return database;
    }

    // Hands the connection to the invalidation tracker so it can prepare its tracking on this
    // database. onOpen calls this right after assignDatabase.
    static void initTracker(MepAnalyticsDatabase_Impl impl, SupportSQLiteDatabase database) {
        int step = callIndex + 109;
        callParity = step % 128;
        int parity = step % 2;
        impl.internalInitInvalidationTracker(database);
        int next = callIndex + 99;
        callParity = next % 128;
        if (next % 2 == 0) {
            int unreachable = 82 / 0;
        }
    }

    // Returns mCallbacks, the callbacks registered on the Room builder, which may be null.
    // onCreate uses it to bound its loop.
    static List<? extends RoomDatabase.Callback> callbacksForCreateSize(MepAnalyticsDatabase_Impl impl) {
        int step = callParity + 27;
        callIndex = step % 128;
        int parity = step % 2;
        List<? extends RoomDatabase.Callback> callbacks = impl.mCallbacks;
        if (parity != 0) {
            throw null;
        }
        return callbacks;
    }

    // Returns mCallbacks for onCreate's null check.
    static List<? extends RoomDatabase.Callback> callbacksForCreateCheck(MepAnalyticsDatabase_Impl impl) {
        int step = callIndex + 71;
        int index = callParity = step % 128;
        int parity = step % 2;
        List<? extends RoomDatabase.Callback> callbacks = impl.mCallbacks;
        int next = index + 65;
        callIndex = next % 128;
        int nextParity = next % 2;
        return callbacks;
    }

    // Returns mCallbacks so dropAllTables can fetch the callback at the current index.
    static List<? extends RoomDatabase.Callback> callbacksForDrop(MepAnalyticsDatabase_Impl impl) {
        int step = callIndex + 25;
        int index = callParity = step % 128;
        int parity = step % 2;
        List<? extends RoomDatabase.Callback> callbacks = impl.mCallbacks;
        int next = index + 15;
        callIndex = next % 128;
        int nextParity = next % 2;
        return callbacks;
    }

    // Returns mCallbacks for dropAllTables' null check.
    static List<? extends RoomDatabase.Callback> callbacksForDropCheck(MepAnalyticsDatabase_Impl impl) {
        int step = callParity + 27;
        int index = callIndex = step % 128;
        int parity = step % 2;
        List<? extends RoomDatabase.Callback> callbacks = impl.mCallbacks;
        int next = index + 105;
        callParity = next % 128;
        int nextParity = next % 2;
        return callbacks;
    }

    // Returns mCallbacks so dropAllTables can take its size.
    static List<? extends RoomDatabase.Callback> callbacksForDropSize(MepAnalyticsDatabase_Impl impl) {
        int step = callIndex + 37;
        callParity = step % 128;
        int parity = step % 2;
        List<? extends RoomDatabase.Callback> callbacks = impl.mCallbacks;
        if (parity == 0) {
            throw null;
        }
        return callbacks;
    }

    // Returns mCallbacks for onOpen's null check.
    static List<? extends RoomDatabase.Callback> callbacksForOpenCheck(MepAnalyticsDatabase_Impl impl) {
        int step = callIndex + 35;
        int index = callParity = step % 128;
        int parity = step % 2;
        List<? extends RoomDatabase.Callback> callbacks = impl.mCallbacks;
        int next = index + 89;
        callIndex = next % 128;
        int nextParity = next % 2;
        return callbacks;
    }

    // Returns mCallbacks so onOpen can fetch the callback at the current index.
    static List<? extends RoomDatabase.Callback> callbacksForOpen(MepAnalyticsDatabase_Impl impl) {
        int step = callParity + 3;
        callIndex = step % 128;
        int parity = step % 2;
        List<? extends RoomDatabase.Callback> callbacks = impl.mCallbacks;
        if (parity != 0) {
            throw null;
        }
        return callbacks;
    }

    // Returns mCallbacks so onCreate can fetch the callback at the current index.
    static List<? extends RoomDatabase.Callback> callbacksForCreate(MepAnalyticsDatabase_Impl impl) {
        int step = callIndex + 21;
        int index = step % 128;
        callParity = index;
        int parity = step % 2;
        List<? extends RoomDatabase.Callback> callbacks = impl.mCallbacks;
        if (parity == 0) {
            throw null;
        }
        index += 69;
        callIndex = index % 128;
        int nextParity = index % 2;
        return callbacks;
    }

    // Returns mCallbacks so onOpen can take its size.
    static List<? extends RoomDatabase.Callback> callbacksForOpenSize(MepAnalyticsDatabase_Impl impl) {
        int step = callIndex + 15;
        int index = callParity = step % 128;
        int parity = step % 2;
        List<? extends RoomDatabase.Callback> callbacks = impl.mCallbacks;
        int next = index + 21;
        callIndex = next % 128;
        if (next % 2 != 0) {
            int unreachable = 34 / 0;
        }
        return callbacks;
    }

    // Decrypts an obfuscated string with the given salt; the result is written to out[0].
    private static void decode(final String encoded, final int salt, final Object[] out) {
        // CharCipher.prepare builds buffer from the key, the input characters and the salt. The
        // first four chars of buffer serve as a repeating mask and are left out of the output.
        // Each later char is XORed with buffer[position % 4] and passed, together with its offset
        // and cipherKey, to a reflected transform.
        try {
            Object source;
            // A null input leaves source null, and the failure that follows in prepare or on
            // buffer is rethrown through the outer catch.
            if (encoded != null) {
                int step = decodeIndex + 1;
                decodeParity = step % 128;
                int parity = step % 2;
                source = encoded.toCharArray();
            } else {
                source = encoded;
            }
            char[] chars = (char[]) source;
            CharCipher charCipher = new CharCipher();
            char[] buffer = CharCipher.prepare(cipherKey ^ 0x8c7c22df53ece73L, chars, salt);
            // Starts at 4 so the mask chars buffer[0..3] are never overwritten. For example,
            // position 6 has offset 2 and mixes with buffer[2], and position 9 has offset 5 and
            // mixes with buffer[1].
            charCipher.index = 4;
            while (true) {
                int position = charCipher.index;
                if (position < buffer.length) {
                    int step = decodeIndex + 115;
                    decodeParity = step % 128;
                    int parity = step % 2;
                    int offset = charCipher.offset = position - 4;
                    // The char XOR is widened to long because the reflected transform takes three
                    // long parameters.
                    long mixed = buffer[position] ^ buffer[position % 4];
                    long offsetValue = offset;
                    long key = cipherKey;
                    Map<Integer, Object> methods;
                    char decoded;
                    try {
                        Object[] args = new Object[3];
                        args[2] = key;
                        args[1] = offsetValue;
                        args[0] = mixed;
                        methods = ReflectionCache.methods;
                        Object method = methods.get(-1159755874);
                        if (method == null) {
                            // ReflectionCache.loadClass picks the target class from three computed
                            // arguments. The method must be public and static, because invoke is
                            // given a null receiver.
                            Class target = (Class) ReflectionCache.loadClass(494
                                    - ExpandableListView.getPackedPositionChild(0L),
                                    (char) TextUtils.getCapsMode("", 0, 0), View.resolveSizeAndState(0, 0, 0) + 53);
                            byte first = (byte) -1;
                            byte second = (byte) (first + 1);
                            Object[] nameOut = new Object[1];
                            decodeMethodName(first, second, (byte) second, nameOut);
                            String name = (String) nameOut[0];
                            Class[] types = new Class[3];
                            Class<Long> longType = long.class;
                            types[0] = longType;
                            types[1] = longType;
                            types[2] = longType;
                            method = target.getMethod(name, types);
                            methods.put(-1159755874, method);
                        }
                        // A null or non-Character result fails the cast or the unboxing, and the
                        // catch below rethrows that failure.
                        decoded = (Character) ((Method) method).invoke(null, args);
                    } catch (Throwable thrown) {
                        // Method.invoke wraps the transform's own exception, so throwing
                        // getCause() surfaces that exception rather than the wrapper.
                        Throwable cause = thrown.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw thrown;
                    }
                    // Overwriting in place does not affect later positions, which read only their
                    // own char and the untouched mask.
                    buffer[position] = decoded;
                    try {
                        Object[] args = {charCipher, charCipher};
                        // This call receives charCipher twice and is the only step that moves
                        // charCipher.index forward. Without it the loop would keep reprocessing
                        // one position.
                        Object method = methods.get(-320835046);
                        if (method == null) {
                            Class target = (Class) ReflectionCache.loadClass(2016
                                    - (ViewConfiguration.getWindowTouchSlop() >> 8),
                                    (char) (android.os.Process.myPid() >> 22), AndroidCharacter.getMirror('0'));
                            byte first = (byte) -1;
                            byte second = (byte) -first;
                            Object[] nameOut = new Object[1];
                            decodeMethodName(first, second, (byte) (second - 1), nameOut);
                            method = target.getMethod((String) nameOut[0], Object.class, Object.class);
                            methods.put(-320835046, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable thrown) {
                        Throwable cause = thrown.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw thrown;
                    }
                    int tail = decodeIndex + 65;
                    decodeParity = tail % 128;
                    int tailParity = tail % 2;
                    continue;
                }
                // Leaves out the four mask chars; for example, a buffer of length 10 yields a
                // 6-character string.
                out[0] = new String(buffer, 4, buffer.length - 4);
                return;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Builds a reflective method name from nameData.
    private static void decodeMethodName(final short base, final byte shift, final byte length, final Object[] out) {
        // Builds length*3 + 1 bytes. The first is 119 - shift, and each next one subtracts
        // nameData[cursor], with cursor starting at base + 5. For example, length 2 gives 7 bytes
        // and reads the six entries base + 5 through base + 10. Both call sites pass length 0,
        // which writes one byte and returns without reading nameData.
        int value = 119 - shift;
        byte[] data = nameData;
        int cursor = base + 4;
        int size = length * 3 + 1;
        byte[] result = new byte[size];
        int count;
        if (data == null) {
            value = cursor + -size;
            count = 0;
        } else {
            count = 0;
        }
        while (true) {
            cursor++;
            result[count] = (byte) value;
            if (++count == size) {
                // Uses the high-byte String constructor, so each byte becomes a char with a zero
                // high byte.
                out[0] = new String(result, 0);
                return;
            }
            value += -data[cursor];
        }
    }

    // Throws any Throwable, checked or not, without declaring it. The cast to T is unchecked and
    // erased, so the compiler accepts it while the runtime throws the same object. The
    // RuntimeException return type lets callers write throw sneakyThrow(e), so the compiler sees
    // that path end; the method itself never returns.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Sets nameData, the counters and cipherKey. Static initialization completes before any
        // static method of the class runs, so decode always sees these values.
        initNameData();
        decodeIndex = 0;
        decodeParity = 1;
        callIndex = 0;
        callParity = 1;
        cipherKey = 5364250568615917364L;
    }

    // Assigns nameData and nameSeed; it is called from the static initializer.
    static void initNameData() {
        nameData = new byte[]{};
        nameSeed = 107;
    }
}
