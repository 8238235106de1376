/*
 * Parcelable value for one service at a stop. The three strings are written and read back in one
 * fixed order (name, color, rid), so a change to one side must be matched on the other.
 */
package c8

import android.os.Parcel
import android.os.Parcelable

/** A service as it calls at one stop: name is the service code, rid the direction there (I/R). */
class Service(val name: String, val color: String, val rid: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(color)
        parcel.writeString(rid)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Service> {
        override fun createFromParcel(parcel: Parcel) =
            Service(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<Service>(size)
    }
}
