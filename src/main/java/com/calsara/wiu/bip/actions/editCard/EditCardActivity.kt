/*
 * Opens the edit screen for one card. createIntent stores the card's id and whether it is Real in
 * the extras. onCreate reads them back, finds the matching card in Card.allCards() and shows it in
 * a CardAddedFragment.
 */
package com.calsara.wiu.bip.actions.editCard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.calsara.wiu.R
import g8.CardAddedFragment
import tc.BaseActivity
import w8.Card

class EditCardActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context, card: Card): Intent {
            val i = Intent(context, EditCardActivity::class.java)
            val b = Bundle()
            b.putString("BIP_CARD", card.id)
            // Only Real versus not Real is stored, and onCreate maps false back to Virtual.
            b.putBoolean("BIP_IS_REAL", card.type == Card.CardType.Real)
            i.putExtras(b)
            return i
        }
    }

    override fun getScreenTitle(): String {
        return "Editar tarjeta"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip)

        val extras = intent.extras
        val number = extras?.getString("BIP_CARD")
        // With no extras the type defaults to Real and number stays null. If extras exist but lack
        // the flag, getBoolean gives false, which means Virtual.
        val isReal = extras == null || extras.getBoolean("BIP_IS_REAL")
        val type = if (isReal) Card.CardType.Real else Card.CardType.Virtual

        // Both id and type must match, so a Real and a Virtual card with the same id are kept
        // apart. If nothing matches, no fragment is added and the container stays empty.
        val card = Card.allCards().firstOrNull { it.id == number && it.type == type }
        card?.let {
            val fragment = CardAddedFragment.newInstance(it)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "bip_edit")
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow enabled in onCreateOptionsMenu acts like Back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

}
