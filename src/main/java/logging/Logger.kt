/*
 * Writes to the Android log at debug, info and error levels. The companion's functions always use
 * one fixed tag, while an instance uses the tag it was built with.
 */
package logging

import android.util.Log

/**
 * The app's logger. The companion's statics write to the "Red" tag; an instance writes to its own
 * tag (the card readers get one each).
 */
class Logger(private val tag: String) {

    /**
     * Renamed on the JVM because the companion's static error(String) would otherwise have the
     * same Java signature as this method.
     */
    @JvmName("errorTagged")
    fun error(message: String) {
        Log.e(tag, message)
    }

    fun info(message: String) {
        Log.i(tag, message)
    }

    companion object {
        private const val TAG = "Red"

        @JvmStatic
        fun log(message: String) {
            Log.d(TAG, message)
        }

        @JvmStatic
        fun error(message: String) {
            Log.e(TAG, message)
        }

        @JvmStatic
        fun info(format: String, vararg args: Any?) {
            Log.i(TAG, String.format(format, *args))
        }

        @JvmStatic
        fun logException(exception: Throwable) {
            // Falls back to the class name when the exception carries no message, so the log line
            // is never empty.
            Log.e(TAG, exception.message ?: exception.javaClass.name, exception)
        }
    }
}
