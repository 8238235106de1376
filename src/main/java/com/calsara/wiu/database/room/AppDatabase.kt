/*
 * Defines the Room database for stops, favorites, routes, shape points, campaigns, recent searches
 * and push notifications. It exposes one DAO per data area through abstract properties that Room
 * implements. getDatabase lazily builds a single process-wide instance with the registered
 * migrations. getSearchDao is a shortcut to the same instance, reached through the application
 * context.
 */
package com.calsara.wiu.database.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import c8.BusService
import com.calsara.wiu.pushNotifications.PushNotification
import com.calsara.wiu.RedApplication
import dao.RecentSearch
import dao.SearchDao
import i9.BusDao
import i9.Converters
import i9.CorridorDao
import i9.FareDao
import i9.FavoriteStop
import i9.FavoriteStopDao
import i9.PinnedStopDao
import i9.PinnedTravelDao
import i9.PushNotificationDao
import i9.ScheduleDao
import i9.ShapePoint
import i9.StopDao
import i9.VendorDao
import i9.ZoneDao
import j9.DatabaseMigrations
import k9.Route
import k9.Stop
import places.Campaign

/**
 * Schema version 2. Opening an older database file depends on DatabaseMigrations.all() supplying a
 * path, and exportSchema false skips writing the schema JSON.
 */
@Database(entities = [Stop::class, FavoriteStop::class, BusService::class, Route::class, ShapePoint::class, Campaign::class, RecentSearch::class, PushNotification::class], version = 2, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract val stopDao: StopDao
    abstract val favoriteStopDao: FavoriteStopDao
    abstract val vendorDao: VendorDao
    abstract val busDao: BusDao
    abstract val pinnedStopDao: PinnedStopDao
    abstract val pinnedTravelDao: PinnedTravelDao
    abstract val fareDao: FareDao
    abstract val zoneDao: ZoneDao
    abstract val corridorDao: CorridorDao
    abstract val scheduleDao: ScheduleDao
    abstract val searchDao: SearchDao
    abstract val pushNotificationDao: PushNotificationDao

    companion object {
        /**
         * Volatile, so the unlocked null check sees a fully built instance written by another
         * thread.
         */
        @Volatile
        private var databaseInstance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            if (databaseInstance == null) {
                synchronized(AppDatabase::class) {
                    // The second null check inside the lock stops two threads that both passed the
                    // first check from building two databases. applicationContext avoids holding
                    // an activity, and allowMainThreadQueries lets DAO calls run on the UI thread.
                    if (databaseInstance == null) databaseInstance = Room.databaseBuilder(context.applicationContext,
                            AppDatabase::class.java, "new_transapp.db")
                            .addMigrations(*DatabaseMigrations.all())
                            .allowMainThreadQueries()
                            .build()
                }
            }
            return databaseInstance as AppDatabase
        }

        fun getSearchDao(): SearchDao = getDatabase(RedApplication.getAppContext()).searchDao
    }
}
