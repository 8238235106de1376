/*
 * Room row for one bus service, keyed by its code, that also travels between Android components as
 * a Parcelable. writeToParcel and CREATOR must write and read the four strings in the same order.
 */
package c8

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A bus service (its code, such as "506") with its colour and its two ends. */
@Entity(tableName = "bus_service")
class BusService(
    @PrimaryKey val code: String,
    val color: String,
    val origin: String,
    val destination: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(color)
        parcel.writeString(origin)
        parcel.writeString(destination)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BusService> {
        /**
         * The !! checks throw on a null string. A parcel written by writeToParcel always holds the
         * four non-null fields.
         */
        override fun createFromParcel(parcel: Parcel) =
            BusService(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<BusService>(size)
    }
}
