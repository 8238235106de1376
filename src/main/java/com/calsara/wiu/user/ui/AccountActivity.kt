/*
 * Hosts the account screen's fragments in one container and swaps them between LoginFragment,
 * AccountLoginFragment, AccountAttemptFragment, AccountInfoFragment and EnrolmentFragment as the
 * fragments' listener callbacks arrive. The lifecycle callbacks keep stateSaved in step with
 * onSaveInstanceState, so fragment swaps are dropped, deferred or caught once state has been
 * saved. A login requested in that window is kept in pendingLogin and replayed by runPendingLogin
 * on the next onCreate, onRestoreInstanceState, onStart or onResume. showingLoggedIn records which
 * kind of fragment was put up, so onStart can replace it when BiometricSupport.isLoggedIn() has
 * changed while the activity was stopped.
 */
package com.calsara.wiu.user.ui

import ab.LoginData
import logging.Logger
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.calsara.wiu.MainActivity
import com.calsara.wiu.R
import com.calsara.wiu.bip.BipCenterActivity
import nc.BiometricSupport
import qc.AccountAttemptFragment
import qc.AccountInfoFragment
import qc.AccountLoginFragment
import qc.EnrolmentFragment
import qc.LoginFragment
import tc.BaseActivity

/**
 * Activity que contiene el LoginFragment según corresponda. Si el usuario está Logeado, se muestra su información.
 * Si no, se le pide iniciar sesión.
 */
class AccountActivity : BaseActivity(),
    LoginFragment.Listener,
    AccountLoginFragment.Listener,
    AccountInfoFragment.Listener,
    AccountAttemptFragment.Listener,
    EnrolmentFragment.Listener {
    /**
     * Whether the logged-in fragment was last put up by onCreate, onStart or onEnrollmentOrFinish.
     * Only onStart reads it, comparing it with the current login state.
     */
    private var showingLoggedIn: Boolean = false
    /**
     * True from onSaveInstanceState until the next onCreate, onRestoreInstanceState, onStart or
     * onResume. While it is true, a plain commit() would throw IllegalStateException, so the swaps
     * return early or defer.
     */
    private var stateSaved: Boolean = false
    /**
     * Set only by onAccountLogin while stateSaved is true, and cleared by runPendingLogin before
     * it replays the call.
     */
    private var pendingLogin: Boolean = false

    /** True if activity was called from an enrolment **/
    private var fromEnrolment = false
    /**
     * Read from the "force_to_main" extra. When it is true, the home button opens MainActivity
     * instead of going back.
     */
    private var forceToMain: Boolean = false

    companion object Launcher {
        /**
         * The extra is always true here, so an activity started through this intent finishes in
         * onEnrollmentOrFinish instead of showing EnrolmentFragment.
         */
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, AccountActivity::class.java)
            val bundle = Bundle()
            bundle.putBoolean("FROM_ENROLMENT", true)
            intent.putExtras(bundle)
            return intent
        }
    }

    /**
     * The flag is cleared before the call. Because stateSaved is false at this point,
     * onAccountLogin commits instead of setting the flag again, so each deferred login runs once.
     */
    private fun runPendingLogin() {
        if (pendingLogin && !stateSaved) {
            pendingLogin = false
            onAccountLogin()
        }
    }

    /**
     * Unlike onAccountLogin, a call made after state was saved is dropped, not deferred.
     * commitAllowingStateLoss means no IllegalStateException is expected here.
     */
    override fun onLogin() {
        if (stateSaved) {
            return
        }
        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction()
            .replace(R.id.activity_account_container, LoginFragment())
            .commitAllowingStateLoss()

        titleView?.text = getString(R.string.log_in_activity_title)
    }

    override fun onTranSappLogin() {
        if (stateSaved) {
            return
        }

        Logger.log("onTranSappLogin")
        val fragmentManager = supportFragmentManager

        // If the commit throws, the method returns before the title changes, so the title keeps
        // matching the fragment still shown.
        val fragment = AccountInfoFragment()

        try {
            fragmentManager.beginTransaction()
                .replace(R.id.activity_account_container, fragment)
                .commit()
        } catch (e: IllegalStateException) {
            return
        }

        titleView?.text = getString(R.string.my_account)
    }

    /**
     * Has no stateSaved check and relies only on the catch. The LoginData reaches
     * AccountAttemptFragment as the "data" parcelable argument.
     */
    override fun onAccountAttemptLogin(data: LoginData) {
        Logger.log("onAccountAttemptLogin")
        val fragmentManager = supportFragmentManager

        val fragment = AccountAttemptFragment()
        val bundle = Bundle()

        bundle.putParcelable("data", data)
        fragment.arguments = bundle

        try {
            fragmentManager.beginTransaction()
                .replace(R.id.activity_account_container, fragment)
                .commit()
        } catch (e: IllegalStateException) {
            return
        }

        titleView?.text = getString(R.string.log_in_activity_title)
    }

    override fun getScreenTitle(): String {
        // Chosen from the login state at the moment of the call, not from the fragment currently
        // shown.
        return if (BiometricSupport.isLoggedIn()) resources.getString(R.string.my_account) else resources.getString(R.string.log_in_activity_title)
    }

    override fun onGoToBipCenter() {
        // finish() removes this activity from the back stack, so going back from BipCenterActivity
        // does not return here.
        finish()
        startActivity(BipCenterActivity.createIntent(this))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        // Missing extras give false, which is the same as an intent that was not built by
        // createIntent.
        fromEnrolment = intent.extras?.getBoolean("FROM_ENROLMENT", false) ?: false
        forceToMain = intent.getBooleanExtra("force_to_main", false)

        Logger.log("onCreate")
        // Cleared before the replay because a recreated instance may still carry state from
        // before.
        stateSaved = false
        runPendingLogin()

        val fragmentManager = supportFragmentManager

        // Agrega el fragmento según corresponda; a recreated activity keeps the one restored
        if (BiometricSupport.isLoggedIn()) {
            showingLoggedIn = true
            val fragment = AccountInfoFragment()
            val bundle = Bundle()

            bundle.putBoolean(getString(R.string.from_login_bundle_name), false)
            fragment.arguments = bundle

            if (savedInstanceState == null) fragmentManager.beginTransaction()
                .add(R.id.activity_account_container, fragment)
                .commit()
        } else {
            showingLoggedIn = false

            if (savedInstanceState == null) fragmentManager.beginTransaction()
                .add(R.id.activity_account_container, LoginFragment())
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Starts MainActivity and closes this screen instead of returning to whatever
                // started it.
                if (forceToMain) {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } else {
                    // app icon in action bar clicked; goto parent activity.
                    onBackPressed()
                }
                // Returning true consumes the home press, so super does not handle it as well.
                return true
            }
            else -> {
            }
        }

        return super.onOptionsItemSelected(item)
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Logger.log("restoring")
        stateSaved = false
        runPendingLogin()
    }

    public override fun onResume() {
        super.onResume()
        Logger.log("onResume")
        stateSaved = false
        runPendingLogin()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Logger.log("saving")
        // From here until the next lifecycle callback that clears it, onAccountLogin defers and
        // onLogin and onTranSappLogin do nothing.
        stateSaved = true
    }

    public override fun onStart() {
        super.onStart()
        Logger.log("onStart")
        stateSaved = false
        runPendingLogin()
        // Example: the screen showed LoginFragment (false), and the user logged in from another
        // screen (true). The values differ, so AccountInfoFragment replaces LoginFragment and the
        // flag becomes true.
        if (showingLoggedIn != BiometricSupport.isLoggedIn()) {
            val fragmentManager = supportFragmentManager

            // Agrega el fragmento según corresponda
            if (BiometricSupport.isLoggedIn()) {
                showingLoggedIn = true
                val fragment = AccountInfoFragment()
                val bundle = Bundle()

                bundle.putBoolean(getString(R.string.from_login_bundle_name), false)
                fragment.arguments = bundle

                fragmentManager.beginTransaction()
                    .replace(R.id.activity_account_container, fragment)
                    .commit()
            } else {
                showingLoggedIn = false

                fragmentManager.beginTransaction()
                    .replace(R.id.activity_account_container, LoginFragment())
                    .commit()
            }
        }
    }

    override fun onEnrollmentOrFinish() {
        // True only when the activity was started with FROM_ENROLMENT, as createIntent does.
        if(fromEnrolment){
            finish()
        }else{
            val fragmentManager = supportFragmentManager

            val fragment = EnrolmentFragment()
            try {
                fragmentManager.beginTransaction()
                    .replace(R.id.activity_account_container, fragment)
                    .commit()
            } catch (e: IllegalStateException) {
                return
            }
            // Signed in here: onStart must not take this for a login made elsewhere.
            showingLoggedIn = true
        }
    }

    override fun onAccountLogin() {
        // Instead of committing after state was saved, the request is remembered and replayed by
        // runPendingLogin once the activity is active again.
        if (stateSaved) {
            pendingLogin = true
            return
        }

        Logger.log("onAccountLogin")
        val fragmentManager = supportFragmentManager

        val fragment = AccountLoginFragment()
        val bundle = Bundle()

        // This is the only place the flag is set to true. onCreate and onStart pass false to
        // AccountInfoFragment.
        bundle.putBoolean(getString(R.string.from_login_bundle_name), true)
        fragment.arguments = bundle

        try {
            fragmentManager.beginTransaction()
                .replace(R.id.activity_account_container, fragment)
                .commit()
        } catch (e: IllegalStateException) {
            return
        }

        titleView?.text = getString(R.string.log_in_activity_title)
    }
}
