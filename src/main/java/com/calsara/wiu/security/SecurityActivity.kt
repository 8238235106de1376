/*
 * Screen offering two safety actions: opening the server's report page in an external viewer, and
 * starting trip sharing. A share tap while sharing is already active returns RESULT_OK at once.
 * Otherwise ShareTripActivity is launched with request code 105, and its successful result is
 * passed back as RESULT_OK. Either way the caller sees RESULT_OK only once sharing is running, and
 * this screen then closes.
 */
package com.calsara.wiu.security

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import cb.ServerConfig
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.security.shareTrip.ShareTripActivity
import tc.BaseActivity
import vb.TripShareManager

class SecurityActivity : BaseActivity() {

    override fun getScreenTitle() = "Red segura"

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the ShareTripActivity launch from handleShareClick uses request code 105. A
        // cancelled or failed share therefore leaves this screen open instead of closing it.
        if (requestCode == 105 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security)

        findViewById<View>(R.id.report_view).setOnClickListener { openReportUrl(it) }
        findViewById<View>(R.id.share_view).setOnClickListener { handleShareClick(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Closing through the stop item sets no result, so the caller gets the default
            // cancelled result.
            R.id.stop -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openReportUrl(view: View) {
        RedApplication.log("event_security_denounce")
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(ServerConfig.getInstance().baseUrl + "security/report")
        )
        startActivity(intent)
    }

    private fun handleShareClick(view: View) {
        // If sharing is already running, no second share is started; the caller is simply told
        // sharing is on.
        if (TripShareManager.getInstance().isSharing()) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } else {
            RedApplication.log("event_security_share")
            startActivityForResult(
                Intent(this, ShareTripActivity::class.java), 105)
        }
    }

}
