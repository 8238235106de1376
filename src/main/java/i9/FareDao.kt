package i9

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import k9.FareLoadPoint

@Dao
interface FareDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(points: List<FareLoadPoint>)

    @Query("SELECT * FROM farepoint WHERE id = :id")
    fun getById(id: String): FareLoadPoint?
}
