/*
 * Declares the Room database of the four deposit entities, with list columns converted by
 * ResultsConverters. It keeps a single shared instance that is built lazily under a class lock and
 * can be closed and rebuilt.
 */
package com.alvetec.rdcframework.model

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [DepositItem::class, DepositImage::class,
    Deposit::class, DepositHistory::class], version = RDCDatabase.DATABASE_VERSION, exportSchema = false)
@TypeConverters(ResultsConverters::class)
abstract class RDCDatabase : RoomDatabase() {
    abstract fun depositItemDao(): DepositItemDao
    abstract fun depositDao(): DepositDao
    abstract fun depositHistoryDao(): DepositHistoryDao

    companion object {
        @Volatile
        private var INSTANCE: RDCDatabase? = null
        private const val DATABASE_NAME = "RDC"
        /**
         * Because destructive migration is enabled, changing this number drops and recreates every
         * table, losing the stored data.
         */
        const val DATABASE_VERSION = 20240401

        fun getDatabase(context: Context): RDCDatabase {
            if (INSTANCE == null) {
                synchronized(RDCDatabase::class.java) {
                    // Checked again inside the lock so that two threads passing the first check
                    // build only one instance.
                    if (INSTANCE == null) {
                        // The builder is given the application context, so the singleton never
                        // holds the caller's own context.
                        INSTANCE = Room.databaseBuilder(
                            context.applicationContext,
                            RDCDatabase::class.java,
                            DATABASE_NAME
                        ).fallbackToDestructiveMigration()
                        .build()
                    }
                }
            }
            return INSTANCE!!
        }
        /**
         * This closes the database and drops the reference. The next getDatabase call
         * builds a new instance.
         */
        fun closeDatabase() {
            // Takes the same lock as getDatabase, so a close cannot interleave with a build.
            synchronized(RDCDatabase::class.java) {
                INSTANCE?.close()
                INSTANCE = null
            }
        }

    }
}
