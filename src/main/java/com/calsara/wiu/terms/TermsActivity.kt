/*
 * Shows the terms screen, whose two buttons open the terms-and-conditions and privacy-policy
 * addresses from string resources in an app that handles ACTION_VIEW. Building the options menu
 * turns on the action bar's up arrow.
 */
package com.calsara.wiu.terms

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import com.calsara.wiu.R
import tc.BaseActivity

class TermsActivity : BaseActivity() {

    /**
     * The action bar shows this fixed title instead of a string resource.
     */
    override fun getScreenTitle(): String {
        return "Acerca de Red"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        findViewById<View>(R.id.terms).setOnClickListener { v ->
            val url = getString(R.string.terms_and_conditions_url)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }

        findViewById<View>(R.id.politics).setOnClickListener { v ->
            val url = getString(R.string.privacy_policy_url)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }

    /**
     * The home and up display are enabled each time the menu is built, and returning true lets the
     * menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return true
    }
}
