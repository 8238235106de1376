/*
 * Drives the screen that turns a PIN into a QR code. It starts with a PIN entry fragment, may show
 * a setup fragment, and then hands the PIN to a QrGenerator. The generator's callbacks swap the
 * single fragment container between loading, error and QR fragments. qrFragment caches the QR
 * fragment only while it is on screen, so every callback that shows something else clears it.
 * Screen brightness is raised to full once generation begins and the previous value is kept in
 * preferences. That value is put back on stop once there is no generator or the generator reports
 * it is finished.
 */
package com.calsara.wiu.bip.virtual.qr

import logging.Logger
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import c9.PinFragment
import c9.QrFragment
import c9.QrGenerator
import c9.SetupFragment
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import m9.QrInfoDialog
import r9.ErrorFragment
import r9.MessageFragment
import tc.BaseActivity
import tc.TCCabin
import w8.QrData

class GenerateQrActivity : BaseActivity(), PinFragment.PinListener, SetupFragment.SetupListener {
    override fun getScreenTitle(): String = "Generar código QR"
    /**
     * Null until startGeneration runs; onStart and onStop use it to decide whether to resume,
     * pause or keep the raised brightness.
     */
    private var presenter: QrGenerator? = null
    private var qrFragment: QrFragment? = null
    /**
     * Set by onPinEntered and read when startGeneration builds the generator, so the PIN has to be
     * stored before generation starts.
     */
    private var pinCode: String = ""
    /**
     * Guards maximizeBrightness so the saved brightness is written once per raise. Without it, a
     * second call would save the full-brightness value and the original could not be restored.
     */
    private var brightnessAdjusted = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip)
        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays
        // while the code is shown.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        )

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PinFragment.newInstance(), "qr_generation")
                .commit()

        // The info dialog keeps appearing until it is dismissed with the box checked; a checked
        // box stores false, so later launches skip it.
        if (RedApplication.getDefaultPreferences().getBoolean("SHOULD_DISPLAY_GENERATION_DIALOG", true)) {
            val dialog = QrInfoDialog()
            dialog.setListener(object : QrInfoDialog.Listener {
                override fun onDialogDismissed(isChecked: Boolean) {
                    RedApplication.getDefaultPreferences().edit()
                            .putBoolean("SHOULD_DISPLAY_GENERATION_DIALOG", !isChecked)
                            .apply()

                    dialog.dismiss()
                }
            })
            dialog.show(supportFragmentManager, "AddFareCardDialog")
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Creates and commits a new QR fragment only when none is cached. Callbacks that put another
     * fragment in the container reset qrFragment, so the next QR or expiry recreates it.
     * commitAllowingStateLoss lets generator callbacks land even after the activity has saved its
     * state.
     */
    private fun showQrFragment(state: Int = 0) {
        if (qrFragment == null) {
            val qrFrag = QrFragment.newInstance(state)

            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, qrFrag, "qr_generation")
                    .commitAllowingStateLoss()

            qrFragment = qrFrag
        }
    }

    /**
     * TCCabin.prepare runs before the generator is built. Brightness is raised before generate, so
     * the QR appears at full brightness.
     */
    override fun startGeneration() {
        TCCabin.prepare()

        presenter = QrGenerator(this, pinCode, object : QrGenerator.Callback {
            override fun onQr(bitmap: Bitmap, qr: QrData?) {
                Logger.log("onQR")
                showQrFragment()
                qrFragment?.showQr(bitmap, qr)
            }

            override fun showError(errorCode: Int, message: String, optionMessage: String, hasSecondaryButton: Boolean, wrongPin: Boolean, callback: ErrorFragment.ErrorRetryCallback) {
                Logger.log("showError")
                qrFragment = null

                supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, ErrorFragment.newInstance(message, errorCode, hasSecondaryButton, optionMessage, callback, wrongPin), "qr_generation")
                        .commitAllowingStateLoss()
            }

            override fun setLoadingMessage(message: String) {
                qrFragment = null

                Logger.log("setLoadingMessage $message")
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, MessageFragment.newInstance(message), "qr_generation")
                        .commitAllowingStateLoss()
            }

            override fun onQrExpiration() {
                Logger.log("onQRExpiration")
                showQrFragment()
                qrFragment?.showExpired()
            }
        })

        maximizeBrightness()
        presenter?.generate()
    }

    public override fun onStart() {
        Logger.log("onStart")
        super.onStart()
        // If the last stop left generation running, brightnessAdjusted is still true and
        // maximizeBrightness does nothing here. If brightness was restored, it is raised again.
        presenter?.resume()

        if (null != presenter) {
            maximizeBrightness()
        }
    }

    public override fun onStop() {
        Logger.log("onStop")
        // Brightness is put back only when there is no generator or it is finished, so a running
        // generation keeps full brightness across the pause. The fallback 1f is used when no
        // brightness was saved.
        if ((null == presenter) || presenter!!.isFinished()) {
            brightnessAdjusted = false

            val layoutParams = window.attributes
            layoutParams.screenBrightness = RedApplication.getDefaultPreferences().getFloat("currentQRBrightness", 1f)
            window.attributes = layoutParams
        }
        presenter?.pause()
        super.onStop()
    }

    private fun maximizeBrightness() {
        if (brightnessAdjusted) return

        brightnessAdjusted = true
        // The current window value is read before overriding it. For a window that never set one,
        // this is BRIGHTNESS_OVERRIDE_NONE, and restoring it hands control back to the system.
        val layoutParams = window.attributes
        val currentBrightness = layoutParams.screenBrightness
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        window.attributes = layoutParams
        // Keep the previous brightness so it can be restored when the screen stops
        RedApplication.getDefaultPreferences().edit()
                .putFloat("currentQRBrightness", currentBrightness).apply()
    }

    override fun onPinEntered(pinCode: String) {
        this.pinCode = pinCode
        // Without a configured TCCabin, the SetupFragment is shown instead of generating. pinCode
        // is stored first, so a later startGeneration still has it.
        if (!TCCabin.isConfigured()) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, SetupFragment.newInstance(), "qr_generation")
                    .commit()
        } else {
            startGeneration()
        }
    }

    companion object
}
