package j9

import androidx.room.migration.Migration

/** The schema is at version 1; migrations to later versions go here. */
object DatabaseMigrations {
    fun all(): Array<Migration> = emptyArray()
}
