/*
 * Informs the user that a bip! action cannot run on this device. The screen title comes from the
 * "title" extra that createIntent stores. The back button and up navigation return to the previous
 * screen.
 */
package com.calsara.wiu.bip.actions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import com.calsara.wiu.R
import tc.BaseActivity

class BipIncompatibleActivity : BaseActivity() {
    /**
     * Stays empty until onCreate copies the title extra in. A missing extra also leaves it empty.
     */
    private var screenTitle: String = ""
    override fun getScreenTitle(): String = screenTitle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip_incompatible_fragment)
        // The back button simply finishes this activity.
        findViewById<View>(R.id.back_button).setOnClickListener(this@BipIncompatibleActivity::onBackClicked)
        screenTitle = intent.getStringExtra("title") ?: ""
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    companion object {
        /**
         * The title passed here becomes the text returned by getScreenTitle once onCreate runs.
         */
        fun createIntent(context: Context, title: String): Intent {
            val intent = Intent(context, BipIncompatibleActivity::class.java)
            val bundle = Bundle()
            bundle.putString("title", title)
            intent.putExtras(bundle)
            return intent
        }
    }
}
