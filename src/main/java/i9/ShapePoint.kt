package i9

import androidx.room.Entity

/** Point seq of the shape id, the line a route is drawn along. */
@Entity(tableName = "shape", primaryKeys = ["id", "seq"])
class ShapePoint(val id: String, val seq: Int, val latitude: Double, val longitude: Double)
