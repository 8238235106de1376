package com.calsara.wiu

import tc.BaseActivity

/** The app's main screen (the map of stops). */
class MainActivity : BaseActivity() {
    override fun getScreenTitle(): String = getString(R.string.app_name)
}
