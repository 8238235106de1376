/*
 * Reads a card over NFC so it can be added. The screen opens on a CardReadFragment in NFC mode.
 * Each discovered MIFARE Classic tag goes to a CardReader, which reports back through
 * ReaderListener. A successful read arrives in onCardAdded, which sets cardLoaded and shows
 * CardAddedFragment for that card; errors show ReadFragment. The reader starts in onResume and
 * stops in onPause. onShowManualAdd opens CardAddedFragment with no card, and onReadInterrupted
 * reopens the read screen with its second argument set to true.
 */
package com.calsara.wiu.bip.actions.addCard

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Bundle
import android.view.Menu
import com.calsara.wiu.R
import w8.Card
import e8.ReaderListener
import g8.CardAddedFragment
import g8.CardReadFragment
import k8.ReadFragment
import logging.Logger
import x8.BaseNfcActivity
import x8.CardReader

class BipAddCardNFCActivity : BaseNfcActivity(), ReaderListener, ReadFragment.ReadFragmentListener,
    CardReadFragment.CardReadListener {

    override fun titleText() = "Agregar tarjeta"
    override fun onRetry() {
        showReaderFragment()
    }

    override fun onShowManualAdd() {
        val fragment = CardAddedFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
            .commit()
    }

    override fun onReadInterrupted() {
        val fragment = CardReadFragment.newInstance(CardReadFragment.ReadMode.NFC, true)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
            .commit()
    }


    /**
     * Built when the activity is constructed, with a logger named after this class. The activity
     * is passed for both remaining arguments, so reader results come back to onCardAdded and
     * onError.
     */
    private val nfcReader = CardReader(Logger(BipAddCardNFCActivity::class.java.simpleName), this, this)
    private var cardLoaded: Boolean = false

    override fun onCardAdded(card: Card) {
        cardLoaded = true
        val fragment = CardAddedFragment.newInstance(card)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
            .commit()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip)
        showReaderFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    /**
     * msg is not used. Every error, including a tag that is not MIFARE Classic, replaces the
     * screen with ReadFragment.
     */
    override fun onError(msg: String) {
        val fragment = ReadFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
            .commit()
    }

    override fun onPause() {
        super.onPause()
        nfcReader.stop()
    }

    override fun onResume() {
        super.onResume()
        nfcReader.start()
    }

    private fun showReaderFragment() {
        val fragment = CardReadFragment.newInstance(CardReadFragment.ReadMode.NFC, false)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
            .commit()
    }

    override fun onTagDiscovered(tag: Tag) {
        // After a card has been added, later taps do nothing, so a second read cannot replace the
        // CardAddedFragment screen.
        if (!cardLoaded) {
            try {
                val mifareTag = MifareClassic.get(tag)
                // A null from MifareClassic.get, or a NullPointerException during the lookup, is
                // reported through onError with the same fixed text.
                if (mifareTag != null) {
                    nfcReader.read(mifareTag)
                } else {
                    onError("onHandleNewTag")
                }
            } catch (ne: NullPointerException) {
                onError("onHandleNewTag")
            }

        }
    }

    companion object {
        const val BUS_READER_TAG = "bip_reader"
    }
}
