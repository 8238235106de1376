package segments

import com.calsara.wiu.sinoptico.SinopticActivity
import model.SinopticBus

/** A bus at its metres along the route. */
class BusItem(val bus: SinopticBus, override val distance: Double) : SinopticActivity.DistancedItem
