/*
 * Gives analytics one shared Room database, stored in the file mep_analytics.db, with its event
 * and dashboard DAOs.
 */
package com.pelvinex.mobileEnablement.mepAnalytics.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.pelvinex.mobileEnablement.displayCard.dao.DashboardDao
import com.pelvinex.mobileEnablement.displayCard.dao.EventDao

/**
 * The analytics events and their clients (MepAnalyticsDatabase_Impl is its Room implementation).
 */
abstract class MepAnalyticsDatabase : RoomDatabase() {
    abstract fun getEventDao(): EventDao

    abstract fun getDashboardDao(): DashboardDao

    companion object {
        @Volatile
        private var instance: MepAnalyticsDatabase? = null

        /**
         * The volatile read skips the lock once the database is built. The second check inside the
         * lock keeps two racing threads from building two databases, and applicationContext keeps
         * no Activity alive.
         */
        fun getInstance(context: Context): MepAnalyticsDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, MepAnalyticsDatabase::class.java, "mep_analytics.db").build()
                .also { instance = it }
        }
    }
}
