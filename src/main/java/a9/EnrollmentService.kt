/*
 * Runs one enrolment call for a phone number and card name. On success it stores the PIN and a
 * Virtual card, then calls back. Progress and failure texts go through EnrollmentListener, and a
 * failure offers a retry that starts the whole enrolment again.
 */
package a9

import android.content.Context
import cb.ApiCaller
import cb.ApiClient
import fb.AccountService
import fb.EnrolmentRequest
import fb.EnrolmentResponse
import r9.ErrorFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import w8.Card
import z8.PinService

/** Creates the signed-in user's bip!QR account; on success the PIN and the bip!QR card are kept here. */
class EnrollmentService(
    private val context: Context,
    private val pinCode: String,
    private val phoneNumber: String,
    private val cardName: String,
    private val listener: EnrollmentListener
) {
    interface EnrollmentListener {
        fun showRetryMessage(message: String, status: Boolean, callback: ErrorFragment.ErrorRetryCallback, retryMessage: String)
        fun showMessage(message: String)
    }

    interface EnrollmentCallback {
        fun onSuccess()
    }

    fun enroll(callback: EnrollmentCallback) {
        listener.showMessage("Creando tu cuenta bip!QR…")
        // Retrying calls enroll with the same callback, so the progress message shows again and a
        // fresh call is sent.
        val retry = object : ErrorFragment.ErrorRetryCallback {
            override fun onRetry() = enroll(callback)
        }
        val call = ApiClient.getInstance().create(AccountService::class.java).enrol(EnrolmentRequest(phoneNumber, cardName))
        ApiCaller().enqueue(call, object : Callback<EnrolmentResponse> {
            override fun onResponse(call: Call<EnrolmentResponse>, response: Response<EnrolmentResponse>) {
                val body = response.body()
                // A 2xx status with an empty body counts as a failure, as does any other status.
                if (response.isSuccessful && body != null) {
                    PinService().savePin(context, pinCode)
                    // The card number comes from the server's reply; the name is the one the user
                    // typed.
                    Card.add(Card(body.number, cardName, Card.CardType.Virtual))
                    callback.onSuccess()
                } else {
                    onFailure(call, null)
                }
            }

            // The cause is not read: every failure shows the same message and retry button.
            override fun onFailure(call: Call<EnrolmentResponse>, t: Throwable?) {
                listener.showRetryMessage("No pudimos crear tu cuenta bip!QR, inténtalo más tarde", true, retry, "Reintentar")
            }
        })
    }
}
