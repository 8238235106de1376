/*
 * Room row and Parcelable for one push message. An id of 0 lets Room assign the key on insert.
 * writeToParcel and createFromParcel must keep the same field order, with isRead carried as 1 or
 * 0.
 */
package com.calsara.wiu.pushNotifications

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.calsara.wiu.R

/** A stored push message. Its row id is also the id its status-bar notification was posted under. */
@Entity(tableName = "push_notification")
data class PushNotification(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val type: Int,
    val title: String?,
    val sender: String?,
    val subtitle: String?,
    val body: String?,
    val messageId: String?,
    val date: String?,
    val isRead: Boolean = false
) : Parcelable {

    val notificationId get() = id

    /**
     * Every message uses the same icon, whatever its type.
     */
    val iconResId get() = R.drawable.ic_push_message

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(type)
        dest.writeString(title)
        dest.writeString(sender)
        dest.writeString(subtitle)
        dest.writeString(body)
        dest.writeString(messageId)
        dest.writeString(date)
        dest.writeInt(if (isRead) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PushNotification> {
        /**
         * Arguments are read positionally in write order: id, type, six strings, then the read
         * flag.
         */
        override fun createFromParcel(source: Parcel) = PushNotification(source.readInt(), source.readInt(),
            source.readString(), source.readString(), source.readString(), source.readString(),
            source.readString(), source.readString(), source.readInt() == 1)

        override fun newArray(size: Int) = arrayOfNulls<PushNotification>(size)
    }
}
