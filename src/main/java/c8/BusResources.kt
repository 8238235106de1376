/*
 * Maps a bus type to its body drawable and whether that body is light.
 */
package c8

import com.calsara.wiu.R

/**
 * The body drawable of each bus type: 0 standard, 1 articulated (dark bodies), 2 electric,
 * 3 feeder, 4 generic (light bodies); any other type is shown as generic.
 */
object BusResources {

    class Entry(private val image: Int, private val light: Boolean) {
        fun imageResource() = image

        fun isLightBody() = light
    }

    private val entries = listOf(
        Entry(R.drawable.bus_body_0, false),
        Entry(R.drawable.bus_body_1, false),
        Entry(R.drawable.bus_body_2, true),
        Entry(R.drawable.bus_body_3, true),
        Entry(R.drawable.bus_body_4, true)
    )

    /**
     * variant is not read. Any type outside 0..4, negative ones included, falls back to entry 4,
     * so forType(7, 0) gives bus_body_4.
     */
    @JvmStatic
    fun forType(type: Int, variant: Int): Entry = entries.getOrElse(type) { entries[4] }
}
