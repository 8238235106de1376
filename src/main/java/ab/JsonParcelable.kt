/*
 * Lets models cross a Parcel by writing themselves as one JSON string with GsonHelper, and reading
 * it back with jsonCreator.
 */
package ab

import android.os.Parcel
import android.os.Parcelable
import com.calsara.wiu.bip.indra.comms.server.GsonHelper

/** A model that travels in a Parcel as its JSON (the same form the server sends). */
abstract class JsonParcelable : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(GsonHelper.gson.toJson(this))
    }
}

/** The CREATOR of a JsonParcelable model: reads back the JSON writeToParcel wrote. */
inline fun <reified T> jsonCreator(): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
    // Reads the single string writeToParcel wrote. Because T is reified, T::class.java is known at
    // runtime, so one creator serves every model.
    override fun createFromParcel(source: Parcel): T = GsonHelper.gson.fromJson(source.readString(), T::class.java)

    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
