/*
 * Adds a status line to the screen and drives a repeating refresh on the main looper. start posts
 * tick at once. Each tick calls the listener, stamps the current time and reposts itself 30
 * seconds later. The activity's ON_STOP event removes the pending tick, which ends the chain.
 */
package hb

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.calsara.wiu.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Asks its listener to refresh the screen's real-time data when started and then every 30 seconds,
 * until the activity stops; its line on the screen tells when the last refresh was asked.
 */
class RealtimeUpdater(activity: AppCompatActivity, inflater: LayoutInflater, root: ViewGroup, private val listener: Listener) {

    private val handler = Handler(Looper.getMainLooper())
    private val realtimeText: TextView

    private val tick = object : Runnable {
        override fun run() {
            listener.onRefreshRequested()
            // The time shown is when the refresh was asked for, not when its data arrived.
            realtimeText.text = "Actualizado a las " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            handler.postDelayed(this, PERIOD_MS)
        }
    }

    init {
        val view = inflater.inflate(R.layout.view_realtime_updater, root, false)
        root.addView(view)
        realtimeText = view.findViewById(R.id.realtime_text)
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) handler.removeCallbacks(tick)
        })
    }

    fun start() {
        // Removing first means two calls to start do not run two chains of ticks at once.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    interface Listener {
        fun onRefreshRequested()
    }

    companion object {
        private const val PERIOD_MS = 30_000L
    }
}
