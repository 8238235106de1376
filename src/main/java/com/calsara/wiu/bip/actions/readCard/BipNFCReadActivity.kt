/*
 * Reads a MIFARE Classic card over NFC and shows its balance. A CardReader, started in onResume
 * and stopped in onPause, gets tags from onTagDiscovered. It answers through onCardAdded or
 * onError, and each swaps a ReadFragment into the container. onReadInterrupted clears the cardRead
 * flag and shows the reader in waiting mode, while onRetry shows it with waiting off.
 */
package com.calsara.wiu.bip.actions.readCard

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Bundle
import android.view.Menu
import com.calsara.wiu.R
import w8.Card
import e8.ReaderFragment
import e8.ReaderListener
import k8.ReadFragment
import logging.Logger
import x8.BaseNfcActivity
import x8.CardReader

class BipNFCReadActivity : BaseNfcActivity(), ReaderListener, ReadFragment.ReadFragmentListener {

    private val cardReader =
        CardReader(Logger(BipNFCReadActivity::class.java.simpleName), this, this)
    /**
     * Once set, onTagDiscovered ignores every later tag, so the result screen is not replaced,
     * until the reader is shown again by onReadInterrupted.
     */
    private var cardRead = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip)
        showReader()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    override fun onPause() {
        super.onPause()
        // start and stop are paired with onResume and onPause.
        cardReader.stop()
    }

    override fun onResume() {
        super.onResume()
        cardReader.start()
    }

    override fun onTagDiscovered(tag: Tag) {
        if (cardRead) return
        try {
            // MifareClassic.get returns null for tags without that technology. Such tags, like a
            // NullPointerException thrown here, lead to the same error screen.
            if (MifareClassic.get(tag) != null) {
                val mfc = MifareClassic.get(tag)
                cardReader.read(mfc)
            } else
                this.onError("onHandleNewTag")
        } catch (e: NullPointerException) {
            this.onError("onHandleNewTag")
        }
    }

    override fun onCardAdded(card: Card) {
        // The flag is set before the fragment swap, so tags that arrive in the meantime are
        // ignored.
        cardRead = true
        val fragment = ReadFragment.newInstance(card, 2)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "bip_reader")
            .commit()
    }

    override fun onError(msg: String) {
        // msg is not shown. The error screen is a ReadFragment built without a card, and cardRead
        // is left unchanged.
        val fragment = ReadFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "bip_reader")
            .commit()
    }

    override fun onRetry() {
        showReader()
    }

    override fun onReadInterrupted() {
        cardRead = false
        // Unlike showReader, this passes waiting = true.
        val fragment = ReaderFragment.newInstance(show = true, waiting = true, nfc = true)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "bip_reader")
            .commit()
    }

    private fun showReader() {
        val fragment = ReaderFragment.newInstance(show = true, waiting = false, nfc = true)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "bip_reader")
            .commit()
    }

    override fun getScreenTitle(): String {
        return "Consulta tu saldo"
    }

}
