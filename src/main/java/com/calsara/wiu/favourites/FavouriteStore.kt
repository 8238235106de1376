/*
 * Reads favourite stops straight from the Room DAO on the caller's thread; nothing is cached here.
 */
package com.calsara.wiu.favourites

import android.content.Context
import com.calsara.wiu.database.room.AppDatabase
import k9.Stop

object FavouriteStore {
    /** The favourite stops, oldest first. */
    @JvmStatic
    fun load(context: Context): List<Stop> = AppDatabase.getDatabase(context).favoriteStopDao.getFavouriteStops()
}
