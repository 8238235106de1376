package geo

/** A position in degrees. */
class Point(val lat: Double, val lon: Double)
