/*
 * Runs the card top-up flow as three screens swapped in one container: LoadFragment, then
 * SelectFragment after onCardLoaded, then DetailFragment after onOrcenSelected. Each step replaces
 * the current fragment under the same tag. The mail, balance and card kept from onCardLoaded are
 * handed on in onOrcenSelected, so that callback must run first.
 */
package com.calsara.wiu.bip.actions.loadCard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import j8.DetailFragment
import load.LoadFragment
import j8.SelectFragment
import tc.BaseActivity
import w8.Card
import ab.OrcenData

class BipLoadActivity : BaseActivity(),
    LoadFragment.LoadFragmentListener,
    SelectFragment.SelectFragmentListener{
    companion object {
        fun createIntent(context: Context): Intent {
            val i = Intent(context, BipLoadActivity::class.java)
            val b = Bundle()
            // False marks that no card was chosen, so onCreate shows a LoadFragment without a
            // card.
            b.putBoolean("BIP_CARD_PRESENT", false)
            i.putExtras(b)
            return i
        }

        fun createCardIntent(context: Context, card: Card): Intent {
            val i = Intent(context, BipLoadActivity::class.java)
            val b = Bundle()
            b.putBoolean("BIP_CARD_PRESENT", true)
            b.putString("BIP_CARD", card.id)
            b.putBoolean("BIP_IS_REAL", card.type == Card.CardType.Real)
            i.putExtras(b)
            return i
        }
    }

    override fun getScreenTitle(): String {
        return "Cargar tarjeta"
    }

    /**
     * With lateinit, this is set in onCreate only when a card was passed, and otherwise first in
     * onCardLoaded. Reading it before either would throw UninitializedPropertyAccessException.
     */
    private lateinit var card : Card
    private var userMail : String = ""
    private var balance : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip)

        val extras = intent.extras
        // Missing extras or a missing flag both count as no card.
        val hasCard = extras?.getBoolean("BIP_CARD_PRESENT", false) ?: false
        if (hasCard) {
            val number = extras?.getString("BIP_CARD")
            // getBoolean returns false for an absent key, so here a missing flag selects Virtual.
            val type = if (extras?.getBoolean("BIP_IS_REAL") == false) Card.CardType.Virtual
            else Card.CardType.Real
            // first throws NoSuchElementException when no card has this id and type, unlike the
            // firstOrNull lookup in EditCardActivity.
            val card = Card.allCards().first {
                it.id == number && it.type == type
            }
            this.card = card
            val fragment = LoadFragment.newInstance(card)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "bip_detail")
                .commit()
        }
        else{
            val fragment = LoadFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "bip_detail")
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    /**
     * Saves the mail and balance and overwrites any card taken from the intent, so the detail step
     * uses these values. Then it lists the options in LOAD mode.
     */
    override fun onCardLoaded(data: List<OrcenData>, mail: String, card: Card, balance: String) {
        RedApplication.log("event_card_load")
        userMail = mail
        this.balance = balance
        this.card = card
        val fragment = SelectFragment.newInstance(data, SelectFragment.Mode.LOAD)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "bip_detail")
            .commit()
    }

    override fun onOrcenSelected(data: OrcenData) {
        // The chosen option's id is logged under the key "orcen".
        val params = mapOf(
            "orcen" to data.id
        )
        RedApplication.logEvent("event_card_load_orcen", params)
        // Builds the final screen from the chosen option plus the values saved in onCardLoaded.
        // userMail and balance would still be empty strings if that callback had not run.
        val fragment = DetailFragment.newInstance(data,userMail,card, balance)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "bip_detail")
            .commit()
    }
}
