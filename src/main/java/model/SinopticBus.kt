package model

import io.reactivex.Completable

/** A bus on the diagram: lineId is its plate, events its open reports. */
class SinopticBus(val machineId: String, val lineId: String, val lat: Double, val lon: Double, val events: Int) {

    /** The metres left to the next stop, set when the diagram is drawn. */
    var minutesLeft: Double = 0.0

    /** Nothing reads the service's name on a bus: completes at once. */
    fun withService(name: String): Completable = Completable.complete()
}
