/*
 * Stores and edits push notifications. insert returns the new row id, while delete and setRead act
 * on one row by that id or on the whole table. getAll has no ORDER BY, so its order is not fixed.
 */
package i9

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.calsara.wiu.pushNotifications.PushNotification

@Dao
interface PushNotificationDao {
    @Insert
    fun insert(notification: PushNotification): Long

    @Query("SELECT * FROM push_notification")
    fun getAll(): List<PushNotification>

    @Query("DELETE FROM push_notification WHERE id = :id")
    fun deleteById(id: Int)

    @Query("DELETE FROM push_notification")
    fun deleteAll()

    @Query("UPDATE push_notification SET isRead = :read WHERE id = :id")
    fun setRead(id: Int, read: Boolean)
}
