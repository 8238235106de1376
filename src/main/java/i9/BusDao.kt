/*
 * Stores bus services, and a row whose primary key already exists is replaced.
 */
package i9

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import c8.BusService

@Dao
interface BusDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(services: List<BusService>)
}
