/*
 * Returns full Stop rows by joining favorite_stop to stop on the shared code.
 */
package i9

import androidx.room.Dao
import androidx.room.Query
import k9.Stop

@Dao
interface FavoriteStopDao {
    /** The favourite stops, oldest first; favourites whose stop is unknown are left out. */
    @Query("SELECT stop.* FROM stop JOIN favorite_stop f ON f.code = stop.code ORDER BY f.addedAt")
    fun getFavouriteStops(): List<Stop>
}
