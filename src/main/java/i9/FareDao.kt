/*
 * A Room data-access interface with no methods declared in it.
 */
package i9

import androidx.room.Dao

@Dao
interface FareDao
