/*
 * Polls a condition while letting main-looper work run, because network answers come back on other
 * threads.
 */
package com.calsara.wiu.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until a condition holds (network answers arrive on other threads). */
object Settle {
    /**
     * Each round idles the main looper, checks the condition, then sleeps 10 ms. The condition is
     * checked at least once even when the timeout has already passed. until { true } therefore
     * idles exactly once, and until(500) { false } just pumps for about half a second.
     */
    fun until(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }
}
