package i9

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stop code the user marked as favourite, with the time it was added. */
@Entity(tableName = "favorite_stop")
class FavoriteStop(@PrimaryKey val code: String, val addedAt: Long)
