package i9

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import k9.Stop

@Dao
interface FavoriteStopDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun add(favorite: FavoriteStop)

    /** The favourite stops, oldest first; favourites whose stop is unknown are left out. */
    @Query("SELECT stop.* FROM stop JOIN favorite_stop f ON f.code = stop.code ORDER BY f.addedAt")
    fun getFavouriteStops(): List<Stop>
}
