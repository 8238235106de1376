/*
 * A load point passed between screens as a Parcelable. writeToParcel and createFromParcel must
 * keep the same field order, so a new field needs the same position in both.
 */
package k9

import android.os.Parcel
import android.os.Parcelable

/** A place to load the bip! card; schedule and services are comma-separated lists. */
class FareLoadPoint(
    val id: String,
    val entity: String,
    val name: String,
    val address: String,
    val schedule: String,
    val latitude: Double,
    val longitude: Double,
    val services: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(entity)
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeString(schedule)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeString(services)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FareLoadPoint> {
        /**
         * Each readString is asserted non-null with !!, so a parcel holding a null string throws a
         * NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel) = FareLoadPoint(
            parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readDouble(), parcel.readDouble(), parcel.readString()!!
        )

        override fun newArray(size: Int) = arrayOfNulls<FareLoadPoint>(size)
    }
}
