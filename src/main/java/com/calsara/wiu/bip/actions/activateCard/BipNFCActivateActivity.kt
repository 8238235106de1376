/*
 * Drives card-load activation over the phone's NFC. It starts on a ReaderFragment screen and
 * passes each discovered MIFARE Classic tag to a MifareReader. That reader reports progress back
 * through the Listener callbacks, which swap the fragment in fragment_container. The reader is
 * started in onResume and stopped in onPause. Once onCardLoadStarted or onCardLoaded sets
 * cardLoaded, onTagDiscovered ignores later tags, and no code here clears that flag. Every screen
 * change is a replace under the same tag, so the container holds one fragment at a time.
 */
package com.calsara.wiu.bip.actions.activateCard

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Bundle
import android.view.Menu
import com.calsara.wiu.R
import e8.ReaderFragment
import f8.CardLoadingFragment
import f8.CardResultFragment
import k8.ReadFragment
import m8.CardLoadMessage
import logging.Logger
import x8.BaseNfcActivity
import x8.MifareReader

class BipNFCActivateActivity : BaseNfcActivity(), MifareReader.Listener,
    ReadFragment.ReadFragmentListener {

    override fun titleText() = "Activar carga"
    override fun onRetry() {
        showReaderFragment()
    }

    override fun onReadInterrupted() {
        val fragment = ReaderFragment.newInstance(false, true, true)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
            .commit()
    }

    /**
     * The reader is built when the activity is constructed, with a logger named after this class,
     * and the activity is passed for both of its remaining arguments.
     */
    private val nfcReader = MifareReader(Logger(BipNFCActivateActivity::class.java.simpleName), this, this)

    private var cardLoaded: Boolean = false

    override fun onCardLoadStarted(cardLoadBroadcastMsg: CardLoadMessage) {
        cardLoaded = true
        val fragment = CardLoadingFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
            .commit()
    }

    override fun onCardLoaded(cardLoadBroadcastMsg: CardLoadMessage) {
        cardLoaded = true
        val fragment = CardResultFragment.newInstance(cardLoadBroadcastMsg)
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

    override fun onPause() {
        super.onPause()
        nfcReader.stop()
    }

    override fun onResume() {
        super.onResume()
        nfcReader.start()
    }

    private fun showReaderFragment() {
        val fragment = ReaderFragment.newInstance(false, false, true)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
            .commit()
    }

    override fun showReadFragment() {
        val fragment = ReadFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, BUS_READER_TAG)
            .commit()
    }

    override fun onTagDiscovered(tag: Tag) {
        // Taps after a load has started or finished are dropped, so a second read cannot begin and
        // replace the loading or result screen.
        if (!cardLoaded) {
            try {
                val mifareTag = MifareClassic.get(tag)
                // MifareClassic.get returns null for a tag without MIFARE Classic support. That
                // case, and a NullPointerException during the lookup, both fall back to the
                // ReadFragment screen instead of reading.
                if (mifareTag != null) {
                    nfcReader.read(mifareTag)
                } else {
                    showReadFragment()
                }
            } catch (ne: NullPointerException) {
                showReadFragment()
            }

        }
    }

    companion object {
        const val BUS_READER_TAG = "bip_reader"
    }
}
