package segments

import com.calsara.wiu.sinoptico.SinopticActivity
import model.StopPoint

/** A stop at its metres along the route. */
class StopItem(val stopPoint: StopPoint, override val distance: Double) : SinopticActivity.DistancedItem
