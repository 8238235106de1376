package dao

import androidx.room.Entity

/** A searched item (kind "stop", "service" or "campaign" and its code) and when it was last used. */
@Entity(tableName = "recent_search", primaryKeys = ["kind", "code"])
class RecentSearch(val kind: String, val code: String, val usedAt: Long)
