/*
 * Presents the bip! card menu and routes each tapped entry to the screen that performs that
 * action. onCreate first works out whether card reading and activation should use NFC or USB, and
 * stores the answer in two flags. It then attaches a click handler to each menu row. Each handler
 * logs an analytics event and starts its target activity. Activating a card and checking the
 * balance read those flags to choose an NFC screen, a USB screen or the incompatibility screen.
 */
package com.calsara.wiu.bip

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.Menu
import android.view.View
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.bip.actions.BipIncompatibleActivity
import com.calsara.wiu.bip.actions.activateCard.BipNFCActivateActivity
import com.calsara.wiu.bip.actions.activateCard.BipUSBActivateActivity
import com.calsara.wiu.bip.actions.autoLoadCard.BipAutoLoadActivity
import com.calsara.wiu.bip.actions.loadCard.BipLoadActivity
import com.calsara.wiu.bip.actions.readCard.BipNFCReadActivity
import com.calsara.wiu.bip.actions.readCard.BipUSBReadActivity
import tc.BaseActivity
import u8.UsbSupport
import zc.NfcSupport

/**
 * Bip! Activity Hub
 */
class BipActivityHub : BaseActivity() {
    override fun getScreenTitle(): String = "Centro bip!"

    /**
     * At most one of these flags is set by onCreate. When both stay false, the card actions fall
     * back to BipIncompatibleActivity.
     */
    private var nfcSupported: Boolean = false
    private var usbSupported: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip_hub)

        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager

        // NFC counts only when the device has an adapter and NfcSupport.isEnabled also agrees.
        val nfcSupport = nfcAdapter != null && NfcSupport.isEnabled(this@BipActivityHub)
        val pm = packageManager
        // USB is considered only on devices that declare USB host support and return a UsbManager.
        if (pm != null
            && pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
            && usbManager != null
        ) {
            // USB wins whenever it is usable, and also whenever NFC is unavailable. For example,
            // host support with an unusable USB link and NFC off still sets usbSupported. NFC is
            // chosen only when it works and USB does not.
            if (UsbSupport.isUsable(usbManager) || !nfcSupport) {
                usbSupported = true
            } else {
                nfcSupported = true
            }
        } else {
            // Without USB host support, NFC is the only option. If NFC is also off, both flags
            // stay false.
            if (nfcSupport) {
                nfcSupported = true
            }
        }

        // The safe calls skip any row missing from the layout instead of crashing.
        findViewById<View?>(R.id.my_cards_layout)?.setOnClickListener(this@BipActivityHub::openMyCards)
        findViewById<View?>(R.id.activate_layout)?.setOnClickListener(this@BipActivityHub::openActivateCard)
        findViewById<View?>(R.id.load_layout)?.setOnClickListener(this@BipActivityHub::openLoadCard)
        findViewById<View?>(R.id.check_balance_layout)?.setOnClickListener(this@BipActivityHub::openBalanceCheck)
        findViewById<View?>(R.id.auto_reload_layout)?.setOnClickListener(this@BipActivityHub::openAutoLoad)
    }

    private fun openMyCards(view: View) {
        RedApplication.log("event_bip_center_my_cards")
        startActivity(
            Intent(this, BipCenterActivity::class.java)
        )
    }

    private fun openActivateCard(view: View) {
        RedApplication.log("event_bip_center_activate_card")
        // NFC is checked first, but because the flags are exclusive the order only matters for
        // readability.
        if (nfcSupported)
            startActivity(
                Intent(this, BipNFCActivateActivity::class.java)
            )
        else if (usbSupported)
            startActivity(
                Intent(this, BipUSBActivateActivity::class.java)
            )
        else
            startActivity(
                BipIncompatibleActivity.createIntent(this, "Activar carga")
            )
    }

    /**
     * Loading a card does not depend on NFC or USB, so it always opens the same screen.
     */
    private fun openLoadCard(view: View) {
        RedApplication.log("event_bip_center_load_card")
        startActivity(
            BipLoadActivity.createIntent(this)
        )
    }

    private fun openBalanceCheck(view: View) {
        RedApplication.log("event_bip_center_balance_check")
        // Uses the same three-way choice as openActivateCard, with a different incompatibility
        // title.
        if (nfcSupported)
            startActivity(
                Intent(this, BipNFCReadActivity::class.java)
            )
        else if (usbSupported)
            startActivity(
                Intent(this, BipUSBReadActivity::class.java)
            )
        else
            startActivity(
                BipIncompatibleActivity.createIntent(this, "Consulta tu saldo")
            )
    }

    private fun openAutoLoad(view: View) {
        RedApplication.log("event_bip_center_automatic_load")
        startActivity(
            BipAutoLoadActivity.createIntent(this)
        )
    }

    /**
     * Returning true keeps the options menu shown. The action bar is set to show an up arrow.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }
}
