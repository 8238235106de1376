/*
 * Carries the email and password through a Parcel as two strings.
 */
package ab

import android.os.Parcel
import android.os.Parcelable

/** What the user signs in with; also the body of the sign-in call. */
class LoginData(val email: String, val password: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
        parcel.writeString(password)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the static CREATOR field Parcelable needs.
     */
    companion object CREATOR : Parcelable.Creator<LoginData> {
        /**
         * Reads the strings in the order writeToParcel wrote them; !! throws if a read gives null.
         */
        override fun createFromParcel(parcel: Parcel): LoginData = LoginData(parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int): Array<LoginData?> = arrayOfNulls(size)
    }
}
