/*
 * Shows the generated QR image or an expired notice. showQr and showExpired only store state and
 * call render, which does nothing until the view exists. onViewCreated renders again, so values
 * set before that appear then. When expired is set, it wins over any bitmap kept.
 */
package c9

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import w8.QrData
import w8.pesos
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The bip!QR code with its card, balance and validity, or "Código expirado". The values may arrive
 * before the view exists; they are kept and shown once it does.
 */
class QrFragment : Fragment() {
    private var bitmap: Bitmap? = null
    private var qr: QrData? = null
    private var expired = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_qr, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        render()
    }

    /**
     * Clears expired, so a new code replaces an earlier expired notice.
     */
    fun showQr(bitmap: Bitmap, qr: QrData?) {
        this.bitmap = bitmap
        this.qr = qr
        expired = false
        render()
    }

    fun showExpired() {
        expired = true
        render()
    }

    private fun render() {
        // Before onCreateView, or after the view is destroyed, there is nothing to draw. The
        // fields keep their values for the next render.
        val view = view ?: return
        val image: ImageView = view.findViewById(R.id.qr_image)
        val info: TextView = view.findViewById(R.id.qr_info)
        if (expired) {
            image.visibility = View.INVISIBLE
            info.text = "Código expirado"
            return
        }
        image.visibility = View.VISIBLE
        image.setImageBitmap(bitmap)
        // With no QrData the info text is null, so only the image shows. expiresAt is read as
        // epoch milliseconds and shown as HH:mm:ss in the device's zone.
        info.text = qr?.let {
            val until = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(it.expiresAt))
            "bip!QR ${it.number} · Saldo ${pesos(it.balance)} · válido hasta $until"
        }
    }

    companion object {
        /** Its one caller passes state 0: the code, shown once it arrives. */
        fun newInstance(state: Int): QrFragment = QrFragment()
    }
}
