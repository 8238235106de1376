/*
 * Sets up a custom action-bar title view in onCreate and fills it in onResume from getScreenTitle.
 * It also keeps a stop info that is read lazily from the launching intent unless code sets it
 * first. The stopInfoRead flag decides which source wins: the first get reads the INFO extra once,
 * and any set, even with null, stops that read from happening later. Up navigation is routed to
 * onBackPressed.
 */
package tc

import ab.StopInfo
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat

/**
 * Base of the app's screens with an action bar. The title comes from getScreenTitle(), read in
 * onResume so that subclasses have set up what it depends on; it is set as the activity's title and
 * in titleView, the custom view the action bar shows as its title.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Stays null when the theme provides no support action bar.
     */
    var titleView: TextView? = null
        private set

    open fun getScreenTitle(): String? = null

    /**
     * Ensures the intent extra is consulted at most once, and never after an explicit set.
     */
    private var stopInfoRead = false

    /** The stop info the two stop screens show; its first read takes the INFO extra. */
    var stopInfo: StopInfo? = null
        get() {
            if (!stopInfoRead) {
                stopInfoRead = true
                // A missing intent or missing extras gives null, and the flag means it is not
                // retried.
                field = intent?.extras?.getParcelable("INFO")
            }
            return field
        }
        set(value) {
            // Marking the value as read here keeps a later get from replacing a saved value with
            // the intent's.
            stopInfoRead = true
            field = value
        }

    fun saveStopInfo(info: StopInfo) {
        stopInfo = info
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The block is skipped when there is no action bar, which leaves titleView null.
        supportActionBar?.let { actionBar ->
            titleView = TextView(actionBar.themedContext).also {
                TextViewCompat.setTextAppearance(it, androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title)
                actionBar.customView = it
            }
            actionBar.setDisplayShowCustomEnabled(true)
            // The built-in title is hidden so that only the custom view shows the text.
            actionBar.setDisplayShowTitleEnabled(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // A null title leaves both the activity title and titleView as they were.
        getScreenTitle()?.let {
            title = it
            titleView?.text = it
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Makes the action bar's home/up arrow behave like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
