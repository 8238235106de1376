/*
 * Opens the manual card-entry screen. onCreate inflates activity_bip_add_manual_fragment, hides
 * base_layout, shows fragment_container and places a CardAddedFragment with no card in it.
 * createIntent builds an explicit Intent that starts this activity.
 */
package com.calsara.wiu.bip.actions.addCard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import com.calsara.wiu.R
import g8.CardAddedFragment
import tc.BaseActivity

class BipAddManualActivity : BaseActivity()   {
    override fun getScreenTitle() = "Agregar tarjeta"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip_add_manual_fragment)
        val mainLayout: View = findViewById(R.id.base_layout)
        val fragmentLayout: View = findViewById(R.id.fragment_container)

        // Both views are hidden first and then only the container is shown again. As a result,
        // base_layout ends GONE and fragment_container ends VISIBLE before the fragment is added.
        fragmentLayout.visibility = View.GONE
        mainLayout.visibility = View.GONE

        fragmentLayout.visibility = View.VISIBLE

        val fragment = CardAddedFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    companion object {
        const val BUS_READER_TAG = "bip_reader"

        /**
         * An explicit Intent naming this class, for use with startActivity from any Context.
         */
        fun createIntent(context: Context) = Intent(context, BipAddManualActivity::class.java)
    }
}
