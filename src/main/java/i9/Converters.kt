/*
 * Room stores string lists as one text column through these. For example, ["101", "D09"] becomes
 * "101,D09" and reads back as the same two codes.
 */
package i9

import androidx.room.TypeConverter

/** Lists of codes are stored comma-joined; "" is the empty list. */
class Converters {
    @TypeConverter
    fun fromList(list: List<String>): String = list.joinToString(",")

    @TypeConverter
    fun toList(text: String): List<String> = if (text.isEmpty()) emptyList() else text.split(",")
}
