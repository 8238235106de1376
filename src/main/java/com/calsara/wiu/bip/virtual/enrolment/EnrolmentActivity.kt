/*
 * Runs account enrolment in one fragment container, and each step replaces whatever fragment holds
 * the "enrollment" tag. The first screen depends on BiometricSupport.isAvailable(): it is a
 * PinEntryFragment when that returns true and a PendingEnrolmentFragment otherwise, and the choice
 * is checked again on every start. setCardDetails stores the phone and card values and moves to
 * CardDataFragment. submitPin then passes them with the PIN to an EnrollmentService, which gets
 * this activity as its listener and can report back through showMessage and showRetryMessage.
 * setCardDetails must run before submitPin, or enrolment is sent with empty phone and card values.
 */
package com.calsara.wiu.bip.virtual.enrolment

import a9.CardDataFragment
import a9.EnrollmentService
import a9.PendingEnrolmentFragment
import a9.PinEntryFragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import com.calsara.wiu.bip.virtual.qr.GenerateQrActivity
import nc.BiometricSupport
import r9.ErrorFragment
import r9.MessageFragment
import tc.BaseActivity

class EnrolmentActivity : BaseActivity(), PinEntryFragment.PinEntryListener, CardDataFragment.CardDataListener,
    EnrollmentService.EnrollmentListener {
    /**
     * Last result of BiometricSupport.isAvailable(), which showFragment compares against to detect
     * a change.
     */
    private var qrMode = false
    private var phoneNumber = ""
    private var cardName = ""
    /**
     * Set in onCreate when the launching intent has a TO_ACTION extra; only the key's presence is
     * checked, and its value is ignored.
     */
    private var openQrOnFinish = false

     private fun showFragment(forceShow: Boolean) {
         // Replace the fragment only when the state changed or when forced.
         val currentQrMode = qrMode
         val newQrMode = BiometricSupport.isAvailable()
         qrMode = newQrMode
         // Example: onCreate forces a replace with qrMode false and availability true, so
         // PinEntryFragment is shown. The onStart that follows compares true with true and does
         // not replace it, so a screen reached since then is kept.
         if (newQrMode != currentQrMode || forceShow) {
             val transaction = supportFragmentManager.beginTransaction()
             val newFragment: Fragment =
                 if (qrMode) PinEntryFragment.newInstance() else PendingEnrolmentFragment.newInstance()
             transaction.replace(R.id.fragment_container, newFragment, "enrollment")
                 .commit()
         }
     }

    override fun setCardDetails(phoneNumber: String, cardName: String) {
        this.phoneNumber = phoneNumber
        this.cardName = cardName
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container,
                CardDataFragment.newInstance(),
                "enrollment"
            )
            .commit()
    }

    override fun submitPin(pinCode: String) {
        val enrollmentService = EnrollmentService(this, pinCode, phoneNumber, cardName, this)
        enrollmentService.enroll(object : EnrollmentService.EnrollmentCallback {
            override fun onSuccess() {
                // The activity finishes before GenerateQrActivity starts, so the QR screen takes
                // its place instead of opening above it in the back stack.
                finish()
                if (openQrOnFinish) {
                    startActivity(Intent(this@EnrolmentActivity, GenerateQrActivity::class.java))
                }
            }
        })
    }

    override fun showRetryMessage(
        message: String,
        status: Boolean,
        callback: ErrorFragment.ErrorRetryCallback,
        retryMessage: String
    ) {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container,
                ErrorFragment.newInstance(message, R.drawable.ic_close_24dp, status, retryMessage, callback),
                "enrollment"
            )
            .commit()
    }

    override fun showMessage(message: String) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, MessageFragment.newInstance(message), "enrollment")
            .commit()
    }

    override fun getScreenTitle(): String {
        return "Agregar cuenta bip!QR"
    }

    override fun onStart() {
        super.onStart()
        // Re-check the state in case it changed while the activity was stopped.
        showFragment(false)
    }

    override fun onBackPressed() {
        // Hide keyboard when user goes back
        val imm: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Falls back to a new View when nothing has focus, so the call still has a view to read a
        // window token from.
        imm?.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }
        // Returning true lets the menu be shown; the up button is enabled just before.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip)
        val extras = intent.extras
        if (extras != null && extras.containsKey("TO_ACTION")) {
            openQrOnFinish = true
        }
        // Show first time it runs
        showFragment(true)
    }
}
