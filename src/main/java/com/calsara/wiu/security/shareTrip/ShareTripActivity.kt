/*
 * Starts trip sharing as soon as the screen is created and shows an indeterminate progress bar
 * while TripShareManager.startSharing() runs. On success it returns RESULT_OK and closes, which
 * SecurityActivity then passes to its own caller. On error it hides the bar, shows a toast and
 * stays open, so the user can leave through the stop item. The subscription is kept in `sharing`
 * so that onDestroy can dispose it and later callbacks don't reach a destroyed activity.
 */
package com.calsara.wiu.security.shareTrip

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.calsara.wiu.R
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import tc.BaseActivity
import vb.TripShareManager

class ShareTripActivity : BaseActivity() {

    /**
     * Set only in onCreate; null until then, which is why onDestroy uses a safe call.
     */
    private var sharing: Disposable? = null

    override fun getScreenTitle() = "Compartir viaje"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_trip)

        val progressBar = findViewById<ProgressBar>(R.id.indeterminateBar)

        sharing = TripShareManager.getInstance().startSharing().subscribeBy(
            onError = {
                progressBar.visibility = View.INVISIBLE
                Toast.makeText(this, "No se pudo iniciar el proceso, intente más tarde", Toast.LENGTH_SHORT).show()
            },
            onSuccess = {
                progressBar.visibility = View.INVISIBLE
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }
        )
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy stops a pending result from calling finish or showing a
        // toast on a dead screen.
        sharing?.dispose()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.stop -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
