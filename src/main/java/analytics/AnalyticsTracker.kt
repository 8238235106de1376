/*
 * Sends the user id, events and exceptions to Crashlytics; events are also written to Logcat under
 * the Analytics tag.
 */
package analytics

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Analytics: events go to the log and to Crashlytics' breadcrumbs, exceptions to Crashlytics. */
class AnalyticsTracker(context: Context) {

    fun setUserId(userId: String) {
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }

    fun logEvent(name: String, params: Map<String, String>?) {
        // Map.toString gives the parameters as {key=value}, so the name "search" with one
        // parameter q=10 logs "search {q=10}".
        val line = if (params == null) name else "$name $params"
        Log.i("Analytics", line)
        FirebaseCrashlytics.getInstance().log(line)
    }

    fun logException(exception: Exception) {
        FirebaseCrashlytics.getInstance().recordException(exception)
    }
}
