package i9

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import c8.BusService

@Dao
interface BusDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(services: List<BusService>)

    @Query("SELECT * FROM bus_service WHERE code = :code")
    fun getByCode(code: String): BusService?
}
