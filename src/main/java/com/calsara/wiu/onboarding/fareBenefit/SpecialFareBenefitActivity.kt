/*
 * Shows StopPageFragment page 3 in the pager container, with two exits. The close button just
 * finishes the screen. The login button opens AccountActivity and then finishes, so Back from
 * there does not return here.
 */
package com.calsara.wiu.onboarding.fareBenefit

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.calsara.wiu.R
import com.calsara.wiu.user.ui.AccountActivity
import pages.StopPageFragment

class SpecialFareBenefitActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fare_special)
        
        val loginButton = findViewById<View>(R.id.login_button)
        
        findViewById<View>(R.id.finish_button).setOnClickListener(::onCloseClicked)
        loginButton.setOnClickListener(::onLoginClicked)
        
        // Adds the fragment on each onCreate call, without checking savedInstanceState.
        supportFragmentManager
                .beginTransaction()
                .add(R.id.pager, StopPageFragment.newInstance(3))
                .commit()
    }

    private fun onLoginClicked(view: View) {
        startActivity(Intent(this, AccountActivity::class.java))
        finish()
    }

    private fun onCloseClicked(view: View) {
        finish()
    }
}
