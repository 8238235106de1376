/*
 * Stores stops and metro stations, replacing rows with the same code, and reads them by code or as
 * the ordered station list.
 */
package i9

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import k9.Stop

@Dao
interface StopDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(stops: List<Stop>)

    /**
     * Codes with no stored stop are simply missing from the result, which has no fixed order.
     */
    @Query("SELECT * FROM stop WHERE code IN (:codes)")
    fun getByCodes(codes: List<String>): List<Stop>

    @Query("SELECT * FROM stop WHERE code = :code")
    fun getByCode(code: String): Stop?

    /** Metro stations, in the order they were stored: a line's stations are stored in line order. */
    @Query("SELECT * FROM stop WHERE mode = 1 ORDER BY rowid")
    fun getStations(): List<Stop>
}
