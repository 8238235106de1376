/*
 * Gives Room its single migration, from version 1 to 2, which drops the farepoint table and leaves
 * every other table as it was.
 */
package j9

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** The schema is at version 2: the fare-point table, which nothing read, is gone. */
object DatabaseMigrations {
    fun all(): Array<Migration> = arrayOf(object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) = db.execSQL("DROP TABLE farepoint")
    })
}
