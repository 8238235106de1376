/*
 * Builds a service's routes from the local database and carries them between screens as Parcels.
 * load returns a Single, so nothing is queried until it is subscribed to. The queries then run on
 * the subscribing thread, or on the subscribeOn scheduler if one is set. Each route's stops follow
 * its stop sequence, and its shape becomes a list of LatLng.
 */
package c8

import android.os.Parcel
import android.os.Parcelable
import com.calsara.wiu.RedApplication
import com.calsara.wiu.database.room.AppDatabase
import com.mapbox.mapboxsdk.geometry.LatLng
import io.reactivex.Single
import k9.Stop

/** A route of a service as the screens show it: its timetable fields, its stops and its shape. */
class BusRoute(
    val code: String,
    val color: String,
    val dayType: String,
    val direction: String,
    val destination: String,
    val resourceId: Int,
    val schedule: String,
    val variant: String,
    val stops: List<Stop>,
    val geometry: List<LatLng>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(color)
        parcel.writeString(dayType)
        parcel.writeString(direction)
        parcel.writeString(destination)
        parcel.writeInt(resourceId)
        parcel.writeString(schedule)
        parcel.writeString(variant)
        parcel.writeTypedList(stops)
        // Points travel flattened as lat, lon pairs: two points become four doubles, which
        // chunked(2) below reads back as pairs.
        parcel.writeDoubleArray(geometry.flatMap { listOf(it.latitude, it.longitude) }.toDoubleArray())
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BusRoute> {
        /**
         * Fields must be read in the order writeToParcel wrote them; !! throws if a string comes
         * back null.
         */
        override fun createFromParcel(parcel: Parcel) = BusRoute(
            parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readInt(), parcel.readString()!!, parcel.readString()!!,
            parcel.createTypedArrayList(Stop.CREATOR)!!,
            parcel.createDoubleArray()!!.toList().chunked(2) { LatLng(it[0], it[1]) }
        )

        override fun newArray(size: Int) = arrayOfNulls<BusRoute>(size)

        /**
         * A BusService is looked up by its code, a Service by its name.
         */
        fun loadRoutes(service: BusService) = load(service.code)

        fun loadRoutes(service: Service) = load(service.name)

        /** All routes of the service, each with its stops in sequence order and its shape. */
        private fun load(code: String): Single<ArrayList<BusRoute>> = Single.fromCallable {
            val database = AppDatabase.getDatabase(RedApplication.getAppContext())
            database.scheduleDao.getRoutes(code).mapTo(ArrayList()) { route ->
                val stops = database.stopDao.getByCodes(route.sequence).associateBy { it.code }
                // The stops follow route.sequence, dropping codes with no stored stop. A sequence
                // A, B, C with B unknown gives A, C, and a code that appears twice shows each
                // time.
                BusRoute(
                    route.code, route.color, route.dayType, route.direction, route.destination,
                    route.resourceId, route.schedule, route.variant,
                    route.sequence.mapNotNull { stops[it] },
                    database.scheduleDao.getShape(route.shapeId).map { LatLng(it.latitude, it.longitude) }
                )
            }
        }
    }
}
