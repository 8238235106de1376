/*
 * Shows one stored bip card, real or virtual, in a BalanceFragment and wires a bottom-sheet menu
 * of actions for it. The card is looked up in Card.CREATOR by the id and kind that createIntent
 * packs into the extras. onCreate picks a reader mode from USB and NFC availability and resolves
 * the card. onStart and the edit-result path find the card in the store again and call showCard,
 * which swaps the fragment and rebinds the sheet buttons for that card kind. The companion holds
 * the click handlers, which start other screens, delete the card or run the account-closing chain:
 * confirm dialog, clearing biometric credentials, server logout, then a toast and finish.
 */
package com.calsara.wiu.bip.actions.detailCard

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.bip.actions.editCard.EditCardActivity
import com.calsara.wiu.bip.actions.loadCard.BipLoadActivity
import com.calsara.wiu.bip.virtual.pin.ChangePinActivity
import com.calsara.wiu.bip.virtual.qr.GenerateQrActivity
import com.calsara.wiu.slidingUpPanel.LockableBottomSheetBehavior
import h8.BalanceFragment
import m9.CloseAccountDialog
import nc.BiometricSupport
import okhttp3.ResponseBody
import rc.ResultCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tc.BaseActivity
import w8.Card
import cb.ApiCaller
import cb.ApiError
import cb.AuthApiClient
import eb.LogoutServiceInterface
import u8.UsbSupport
import zc.NfcSupport

class BipDetailCardActivity : BaseActivity() {
    /**
     * Real unless the launching extras mark the card as not real; it also picks the screen title.
     */
    private var cardKind = Card.CardType.Real
    /**
     * Mode handed to BalanceFragment: it stays 0 when neither USB host nor enabled NFC is
     * available, and is set to 1 on the USB path or 2 on the NFC path, once, in onCreate.
     */
    private var detailMode = 0
    /**
     * Card being shown; found in onCreate, replaced by the edit result and looked up again in
     * onStart.
     */
    private var selectedCard: Card? = null

    private var bottomSheetLayout: RelativeLayout? = null
    /**
     * Assigned by casting the result of BottomSheetBehavior.from, so the layout's sheet has to use
     * this behaviour class or the cast throws.
     */
    private var bottomSheetBehavior: LockableBottomSheetBehavior<*>? = null
    /**
     * Action views of the bottom sheet, found in onCreate and given listeners and visibility in
     * showCard.
     */
    var deleteCardView: View? = null
    var editPinCardView: View? = null
    var generateC2D: View? = null
    var editCardView: View? = null
    var loadCardView: View? = null
    var closeAccountView: View? = null
    private var optionsMenu: Menu? = null

    override fun getScreenTitle(): String {
        return if (cardKind == Card.CardType.Real) "Detalle bip!" else "bip!QR"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Request code 1 comes from openEditCard. The edited card is found again by id only,
            // taking the first match of either kind, and shown. If nothing matches, the current
            // card stays.
            requestCode == 1 && resultCode == Activity.RESULT_OK -> {
                val number = data?.getStringExtra("result")
                Card.CREATOR
                        .allCards()
                        .find { card -> card.id == number }
                        ?.let {
                            selectedCard = it
                            showCard(it)
                        }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip_detail_activity)
        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
        bottomSheetLayout = findViewById(R.id.bottom_sheet)
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout!!) as LockableBottomSheetBehavior<*>?
        bottomSheetLayout?.setOnClickListener { view: View? ->
            if (bottomSheetBehavior != null &&
                    bottomSheetBehavior!!.getState() == BottomSheetBehavior.STATE_EXPANDED)
                // A tap on the sheet toggles it: an expanded sheet collapses, and any other state
                // expands it, with virtual cards logging an event first.
                bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
            else {
                if (this.cardKind == Card.CardType.Virtual) {
                    RedApplication.log("event_card_virtual_more")
                }
                bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }
        val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(this)
        val usbManager: UsbManager? = getSystemService(Context.USB_SERVICE) as? UsbManager
        // NFC counts only when the adapter exists and NfcSupport reports it enabled.
        val isNFCSupported: Boolean = nfcAdapter != null && NfcSupport.isEnabled(this)
        // USB counts only when there is a package manager, the USB host feature is present and a
        // UsbManager was returned.
        val isUSBSupported: Boolean = packageManager != null &&
                packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST) &&
                usbManager != null
        // Examples: USB host present, UsbSupport.isUsable false and NFC enabled gives 2. USB host
        // present and NFC off gives 1 whether or not USB is usable. No USB host but NFC enabled
        // gives 2. Neither available leaves 0.
        if (isUSBSupported) {
            detailMode = if (UsbSupport.isUsable(usbManager!!) || !isNFCSupported) 1 else 2
        } else if (isNFCSupported) {
            detailMode = 2
        }
        val bundle = intent.extras
        val number = bundle?.getString("BIP_CARD")
        // Bundle.getBoolean returns false when the key is missing, so only a missing bundle or a
        // true flag gives Real. Extras that lack "BIP_IS_REAL" give Virtual.
        cardKind = if (bundle == null || bundle.getBoolean("BIP_IS_REAL"))
            Card.CardType.Real // True by default
        else
            Card.CardType.Virtual

        // Both id and kind must match. If none does, selectedCard stays null and onStart shows
        // nothing.
        selectedCard = Card.CREATOR.allCards().find { card ->
            card.id == number && card.type == cardKind
        }
        deleteCardView = findViewById(R.id.delete_card)
        editPinCardView = findViewById(R.id.edit_pin_card)
        generateC2D = findViewById(R.id.generate_c2d)
        loadCardView = findViewById(R.id.load_card)
        editCardView = findViewById(R.id.edit_card)
        closeAccountView = findViewById(R.id.close_account)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        optionsMenu = menu
        menuInflater.inflate(R.menu.menu_bip_center, menu)
        // Tints the overflow icon with the white colour; tapping this item expands the bottom
        // sheet in onOptionsItemSelected.
        menu.findItem(R.id.fare_benefit_more).icon?.setColorFilter(
                ContextCompat.getColor(this, R.color.background_white),
                PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.fare_benefit_more) {
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Looks the card up again on each start so that changes made in other screens are
        // reflected. A card no longer in the store is not redrawn, and selectedCard keeps its
        // earlier reference.
        selectedCard?.let { card ->
            Card.CREATOR.allCards().find {
                card.id == it.id && card.type == it.type
            }?.let {
                showCard(it)
            }
        }
    }

    private fun showCard(card: Card) {
        // The reader mode chosen in onCreate goes along with the card.
        val balanceFragment = BalanceFragment.newInstance(card, detailMode)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, balanceFragment, "bip_detail")
                .commit()
        // Listeners are rebound on every call so that they capture the card currently shown.
        deleteCardView?.setOnClickListener { view -> showDeleteConfirm(this, card, view) }
        editCardView?.setOnClickListener { view: View -> openEditCard(this, card, view) }
        loadCardView?.setOnClickListener { view: View -> openLoadCard(card, this, view) }
        // The QR action is hidden for both card kinds.
        generateC2D?.visibility = View.GONE

        when {
            // Virtual cards get a relabelled load button, no delete or edit, and the PIN change
            // and account-closing actions. Real cards show delete and hide the PIN and
            // close-account actions.
            card.type == Card.CardType.Virtual -> {
                findViewById<TextView>(R.id.charge_card_text).text = "CARGAR BIP!QR"
                deleteCardView?.visibility = View.GONE
                editCardView?.visibility = View.GONE
                editPinCardView?.visibility = View.VISIBLE

                generateC2D?.setOnClickListener { view: View ->
                    openGenerateQr(this, view)
                }

                editPinCardView?.setOnClickListener { view: View ->
                    openChangePin(this, view)
                }

                closeAccountView?.setOnClickListener { view: View ->
                    onLogoutClicked(this, view)
                }
            }
            else -> {
                closeAccountView?.visibility = View.GONE
                deleteCardView?.visibility = View.VISIBLE
                editPinCardView?.visibility = View.GONE
            }
        }
    }

    /**
     * Last step of the account-closing chain.
     */
    private fun onAccountClosed() {
        Toast.makeText(this, "Cuenta cerrada exitosamente", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Both callback outcomes close the screen, so a failed server logout still reports the account
     * as closed once credentials were cleared.
     */
    private fun logoutFromServer() {
        val service = AuthApiClient.getInstance().create(LogoutServiceInterface::class.java)
        val apiCaller = ApiCaller()
        apiCaller.enqueue(
            service.logout(),
            object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    onAccountClosed()
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>?) {
                    onAccountClosed()
                }
            }
        )
    }

    companion object {
        /**
         * onCreate reads these extras back: "BIP_CARD" holds the id and "BIP_IS_REAL" the kind.
         */
        fun createIntent(context: Context, card: Card): Intent {
            val intent = Intent(context, BipDetailCardActivity::class.java)
            val bundle = Bundle()
            bundle.putString("BIP_CARD", card.id)
            bundle.putBoolean("BIP_IS_REAL", card.type == Card.CardType.Real)
            intent.putExtras(bundle)
            return intent
        }

        private fun openGenerateQr(activity: BipDetailCardActivity, view: View?) {
            activity.startActivity(Intent(activity, GenerateQrActivity::class.java))
        }

        private fun openChangePin(activity: BipDetailCardActivity, view: View?) {
            RedApplication.log("event_card_virtual_more_pin")
            activity.startActivity(Intent(activity, ChangePinActivity::class.java))
        }

        private fun onLogoutClicked(activity: BipDetailCardActivity, view: View?) {
            RedApplication.log("event_card_virtual_more_log_out")
            val closeModal = CloseAccountDialog()
            closeModal.setListener(
                object : CloseAccountDialog.Listener {
                    override fun onConfirm() {
                        // Clearing credentials comes first; LogoutListener then runs the server
                        // logout whether clearing succeeds or fails.
                        BiometricSupport.clearCredentials(LogoutListener(activity))
                    }
                }
            )
            closeModal.show(activity.supportFragmentManager, "AddFareCardDialog")
        }

        private fun showDeleteConfirm(activity: BipDetailCardActivity, card: Card, view: View?) {
            val alertBuilder = AlertDialog.Builder(activity)
            alertBuilder.setTitle("¿Estás seguro de querer borrar esta tarjeta?")
            alertBuilder.setPositiveButton(
                    R.string.accept,
                    DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                        deleteCard(card, activity, dialogInterface, i)
                    }
            )
            alertBuilder.setNegativeButton(
                    R.string.dialog_cancel,
                    DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                        onDeleteCancelled(dialogInterface, i)
                    }
            )
            val alertDialog = alertBuilder.create()
            alertDialog.show()
        }

        /**
         * Removes the card from the Card.CREATOR store and closes the detail screen, since that
         * card can no longer be shown.
         */
        private fun deleteCard(card: Card, activity: BipDetailCardActivity, dialog: DialogInterface, which: Int) {
            Card.CREATOR.remove(card)
            dialog.dismiss()
            activity.finish()
        }

        private fun onDeleteCancelled(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        private fun openEditCard(activity: BipDetailCardActivity, card: Card, view: View?) {
            val editIntent = EditCardActivity.createIntent(activity, card)
            // onActivityResult matches request code 1 to redisplay the edited card.
            activity.startActivityForResult(editIntent, 1)
        }

        private fun openLoadCard(card: Card, activity: BipDetailCardActivity, view: View?) {
            if (card.type == Card.CardType.Virtual) {
                RedApplication.log("event_card_virtual_more_load")
            }
            // Loads for virtual cards are logged before the load screen starts.
            activity.startActivity(BipLoadActivity.createCardIntent(activity, card))
        }
    }

    /**
     * Passes BiometricSupport's result on to logoutFromServer; error and success take the same
     * path.
     */
    private class LogoutListener(private val activity: BipDetailCardActivity) : ResultCallback {
        override fun onError(error: ApiError) {
            activity.logoutFromServer()
        }

        override fun onSuccess() {
            activity.logoutFromServer()
        }

    }

}
