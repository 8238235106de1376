/*
 * A Room row that is also a Parcelable, listed through ListItem with its name as the title, while
 * id returns the code.
 */
package k9

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import items.ListItem

/** A bus stop (mode 3) or a metro station (mode 1), with the codes of the services calling at it. */
@Entity(tableName = "stop")
class Stop(
    @PrimaryKey val code: String,
    val name: String,
    val street: String,
    val mode: Int,
    val latitude: Double,
    val longitude: Double,
    val services: List<String>
) : Parcelable, ListItem {

    override val title: String
        get() = name

    val id: String
        get() = code

    /**
     * The write order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(street)
        parcel.writeInt(mode)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        // services is written as a string list and comes back as an ArrayList through
        // createStringArrayList.
        parcel.writeStringList(services)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Stop> {
        /**
         * A null string in the parcel throws on !!.
         */
        override fun createFromParcel(parcel: Parcel) = Stop(
            parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt(),
            parcel.readDouble(), parcel.readDouble(), parcel.createStringArrayList()!!
        )

        override fun newArray(size: Int) = arrayOfNulls<Stop>(size)
    }
}
