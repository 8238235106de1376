/*
 * Saves routes and shape points, replacing rows with equal keys, and reads back a service's routes
 * and one shape's points.
 */
package i9

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import k9.Route

/** Routes are ordered by day type as the screens list them: L, then S, then the rest. */
@Dao
interface ScheduleDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRoutes(routes: List<Route>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertShapePoints(points: List<ShapePoint>)

    /**
     * Direction sorts first, so each direction's timetables come together before the day-type and
     * variant order applies.
     */
    @Query("SELECT * FROM route WHERE code = :code ORDER BY direction, CASE dayType WHEN 'L' THEN 0 WHEN 'S' THEN 1 ELSE 2 END, variant")
    fun getRoutes(code: String): List<Route>

    @Query("SELECT * FROM route WHERE code = :code AND direction = :direction ORDER BY CASE dayType WHEN 'L' THEN 0 WHEN 'S' THEN 1 ELSE 2 END, variant")
    fun getRoutesInDirection(code: String, direction: String): List<Route>

    /**
     * seq gives the order in which the shape's points are drawn.
     */
    @Query("SELECT * FROM shape WHERE id = :id ORDER BY seq")
    fun getShape(id: String): List<ShapePoint>
}
