/*
 * Hosts two swipeable tabs, the QR list first and the physical cards list second, linked to a
 * TabLayout. The last selected tab is kept in companion state shared by every instance.
 * PageChangeListener writes it on each page selection and onStart restores it, so reopening the
 * screen returns to that tab. onCreate also computes the same exclusive NFC/USB choice as the hub
 * and exposes it read-only. An intent from createIntent carries TO_ENROLLMENT, which makes
 * onCreate call showEnrollment on the QR fragment.
 */
package com.calsara.wiu.bip

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.Menu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import d8.CardsFragment
import d8.QrFragment
import tc.BaseActivity
import u8.UsbSupport
import zc.NfcSupport

/**
 * BIP! QR center
 * contains "my cards" list and "my qrs" list.
 */
class BipCenterActivity : BaseActivity() {
    override fun getScreenTitle(): String = "Mis tarjetas"

    /**
     * Both fragments are created anew in each onCreate, and TabsAdapter hands out these same
     * instances.
     */
    private lateinit var cardsFragment: Fragment
    private lateinit var qrFragment: QrFragment
    /**
     * Readable from outside, but set only by onCreate. At most one of the two flags ends up true.
     */
    var isNfcSupported: Boolean = false
        private set
    var isUsbSupported: Boolean = false
        private set
    private var viewPager: ViewPager? = null
    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip_center)

        cardsFragment = CardsFragment()
        qrFragment = QrFragment()

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = findViewById<ViewPager?>(R.id.view_pager)
        val fragmentManager = supportFragmentManager
        // The adapter is given the activity's supportFragmentManager.
        val adapter = TabsAdapter(fragmentManager)
        viewPager?.setAdapter(adapter)
        viewPager?.addOnPageChangeListener(PageChangeListener())

        // Give the TabLayout the ViewPager
        val tabLayout = findViewById<TabLayout>(R.id.sliding_tabs)
        // Tab labels come from TabsAdapter.getPageTitle once the pager is attached.
        tabLayout.setupWithViewPager(viewPager)


        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager

        // Same rules as the hub: USB is preferred when it is usable or NFC is off, and NFC is used
        // otherwise.
        val nfcSupport = nfcAdapter != null && NfcSupport.isEnabled(this@BipCenterActivity)
        val pm = packageManager
        if (pm != null
            && pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
            && usbManager != null
        ) {
            if (UsbSupport.isUsable(usbManager) || !nfcSupport) {
                isUsbSupported = true
            } else {
                isNfcSupported = true
            }
        } else {
            if (nfcSupport) {
                isNfcSupported = true
            }
        }

        val extras = intent.extras
        if (extras != null) {
            // getBoolean yields false when the key is missing, so plain launches skip enrollment.
            val toEnrollment = extras.getBoolean("TO_ENROLLMENT")
            if (toEnrollment) {
                // Called on the freshly constructed fragment instance, straight after it is
                // created above.
                qrFragment.showEnrollment()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        this.menu = menu
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    override fun onStart() {
        super.onStart()
        // selectedTab lives in the companion object, so the position outlives this activity
        // instance within the process. It starts at 0, the QR tab.
        viewPager?.setCurrentItem(selectedTab)
    }

    /**
     * PageAdapter to produce "tabs" on this activity.
     */
    private inner class TabsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * Array order must match getItem: index 0 is the QR tab and index 1 is the cards tab.
         */
        private val titles = arrayOf("BIP!QR", "TARJETAS BIP!")

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence = titles[position]

        /**
         * Any position other than 0 returns the cards fragment.
         */
        override fun getItem(position: Int): Fragment = if (position == 0) qrFragment else cardsFragment
    }

    /**
     * [ViewPager.OnPageChangeListener] that tracks selected page of this activity.
     */
    class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

        override fun onPageScrollStateChanged(state: Int) = Unit

        override fun onPageSelected(position: Int) {
            setSelectedTab(position)

            // Page 0 is the QR tab and logs the virtual cards event. Any other page logs the real
            // cards event.
            if (position == 0) {
                RedApplication.log("event_my_cards_virtual_cards")
            } else {
                RedApplication.log("event_my_cards_real_cards")
            }
        }
    }

    companion object {
        private var selectedTab = 0

        /**
         * Always sets TO_ENROLLMENT to true. Launching without this intent leaves enrollment off.
         */
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, BipCenterActivity::class.java)
            val bundle = Bundle()
            bundle.putBoolean("TO_ENROLLMENT", true)
            intent.putExtras(bundle)
            return intent
        }

        /**
         * Stores the tab that the viewPager selects on start.
         * @param position selected page position.
         */
        fun setSelectedTab(position: Int) {
            selectedTab = position
        }
    }
}
