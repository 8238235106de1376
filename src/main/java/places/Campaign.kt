package places

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An event place shown on the map and found by the search. */
@Entity(tableName = "campaign")
class Campaign(
    @PrimaryKey val id: String,
    val name: String,
    val address: String,
    val latitude: Double,
    val longitude: Double
)
