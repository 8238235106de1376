/*
 * Projects a position onto the route's polyline and returns the metres along the line to its
 * nearest point. setPoints must come first. One flat plane, scaled at the first point's latitude,
 * serves the whole line. With one point the loop never runs and the result is 0.
 */
package geometry

import geo.Point
import kotlin.math.cos
import kotlin.math.hypot

/**
 * A route's line. project() gives the metres along it to the point of the line closest to a
 * position, measured on a flat local plane (fine over a city).
 */
class RouteGeometry {
    private var points: List<Point> = listOf()

    fun setPoints(points: List<Point>) {
        this.points = points
    }

    fun project(p: Point): Double {
        if (points.isEmpty()) return 0.0
        val metresPerLat = 111_320.0
        // Longitude degrees shrink with cos(latitude). At latitude 60° cos is 0.5, so one degree
        // of longitude counts as 55,660 m.
        val metresPerLon = metresPerLat * cos(Math.toRadians(points[0].lat))
        val px = p.lon * metresPerLon
        val py = p.lat * metresPerLat
        var best = Double.MAX_VALUE
        var along = 0.0
        var start = 0.0
        for (i in 0 until points.size - 1) {
            val ax = points[i].lon * metresPerLon
            val ay = points[i].lat * metresPerLat
            val dx = points[i + 1].lon * metresPerLon - ax
            val dy = points[i + 1].lat * metresPerLat - ay
            val length = hypot(dx, dy)
            // t is the foot of the perpendicular as a fraction of the segment, clamped to the
            // segment's ends. A zero-length segment uses its start point.
            val t = if (length == 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / (length * length)).coerceIn(0.0, 1.0)
            val distance = hypot(ax + t * dx - px, ay + t * dy - py)
            if (distance < best) {
                best = distance
                along = start + t * length
            }
            start += length
        }
        return along
    }
}
