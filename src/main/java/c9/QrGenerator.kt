/*
 * Drives one QR code from PIN to expiry. generate checks the PIN locally, asks the server, draws
 * the returned content into a 512-pixel bitmap and hands it to Callback. Once a code arrives, a
 * main-thread Handler posts expire for the code's expiry time; pause and resume take that timer
 * down and put it back. expired and failed, read through isFinished, tell the host the code can no
 * longer be shown.
 */
package c9

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import cb.ApiCaller
import cb.ApiClient
import com.calsara.wiu.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import d8.PinVerificationException
import fb.AccountService
import r9.ErrorFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import w8.QrData
import z8.PinService

/**
 * Generates a bip!QR code: checks the PIN on the phone, asks the server for the code, draws it and
 * reports its expiry. pause() and resume() follow the screen's visibility.
 */
class QrGenerator(private val activity: FragmentActivity, private val pinCode: String, private val callback: Callback) {
    interface Callback {
        fun onQr(bitmap: Bitmap, qr: QrData?)
        fun showError(errorCode: Int, message: String, optionMessage: String, hasSecondaryButton: Boolean, wrongPin: Boolean, callback: ErrorFragment.ErrorRetryCallback)
        fun setLoadingMessage(message: String)
        fun onQrExpiration()
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper. Setting expired first makes resume ignore this code afterwards and
     * makes isFinished report true.
     */
    private val expire = Runnable {
        expired = true
        callback.onQrExpiration()
    }
    private var qr: QrData? = null
    private var expired = false
    private var failed = false

    fun generate() {
        // Cleared on each attempt, so a retry starts unfinished; expired is left alone until a new
        // code arrives.
        failed = false
        try {
            PinService().verifyPin(activity, pinCode)
        } catch (e: PinVerificationException.PinMismatchException) {
            fail("El PIN ingresado no es correcto", "Reintentar", true, true) {
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, PinFragment.newInstance(), "qr_generation")
                    .commit()
            }
            return
        } catch (e: PinVerificationException) {
            fail("No hay PIN registrado en este teléfono", "", false, false) {}
            return
        }
        callback.setLoadingMessage("Generando código QR…")
        val call = ApiClient.getInstance().create(AccountService::class.java).generateQr()
        // ApiClient's callback executor posts these callbacks to the main thread, so the Handler
        // and the fragments can be touched here.
        ApiCaller().enqueue(call, object : retrofit2.Callback<QrData> {
            override fun onResponse(call: Call<QrData>, response: Response<QrData>) {
                val data = response.body()
                if (response.isSuccessful && data != null) {
                    qr = data
                    expired = false
                    callback.onQr(draw(data.content), data)
                    resume()
                } else {
                    // A non-2xx answer or an empty body takes the same path as a network failure.
                    onFailure(call, null)
                }
            }

            override fun onFailure(call: Call<QrData>, t: Throwable?) {
                // The retry runs the whole of generate again, PIN check included.
                fail("No pudimos generar tu código QR", "Reintentar", true, false) { generate() }
            }
        })
    }

    fun pause() {
        handler.removeCallbacks(expire)
    }

    /** Re-arms the expiry timer of the code shown, or expires it at once when its time has passed. */
    fun resume() {
        val data = qr ?: return
        if (expired) return
        handler.removeCallbacks(expire)
        // The delay is the time left, so expiresAt 60 000 ms ahead posts expire 60 s later. A code
        // already past its expiry gives 0, so expire runs on the next loop turn. Removing first
        // keeps a single pending expire.
        handler.postDelayed(expire, maxOf(0L, data.expiresAt - System.currentTimeMillis()))
    }

    /** The code has expired or the generation ended in an error. */
    fun isFinished(): Boolean = expired || failed

    private fun fail(message: String, option: String, retry: Boolean, wrongPin: Boolean, retryAction: () -> Unit) {
        failed = true
        callback.showError(R.drawable.ic_close_24dp, message, option, retry, wrongPin, object : ErrorFragment.ErrorRetryCallback {
            override fun onRetry() = retryAction()
        })
    }

    private fun draw(content: String): Bitmap {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE)
        // The index maps row-major: x = it % SIZE and y = it / SIZE, so 513 is x 1, y 1. Set
        // modules become black pixels and the rest white.
        val pixels = IntArray(SIZE * SIZE) { if (matrix.get(it % SIZE, it / SIZE)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888)
    }

    companion object {
        private const val SIZE = 512
    }
}
