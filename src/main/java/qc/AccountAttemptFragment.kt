/*
 * Starts the sign-in request as soon as its view exists and shows a waiting message meanwhile. On
 * an accepted answer it stores the session, then calls onEnrollmentOrFinish. On any failure it
 * shows a toast and calls onLogin. The host activity must implement Listener.
 */
package qc

import ab.LoginData
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import cb.ApiCaller
import cb.ApiClient
import com.calsara.wiu.R
import fb.AccountService
import fb.LoginResponse
import nc.AccountStore
import pc.Account
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Signs in with the "data" argument; the session is stored when the server accepts it. */
class AccountAttemptFragment : Fragment() {
    interface Listener {
        fun onEnrollmentOrFinish()
        fun onLogin()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_message, container, false).also {
            it.findViewById<TextView>(R.id.message_text).text = "Iniciando sesión…"
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Expects a LoginData parcelable under "data"; without it the !! throws. A recreated view
        // sends the request again.
        login(requireArguments().getParcelable("data")!!)
    }

    private fun login(data: LoginData) {
        // Captured before the call, so the callback reaches the activity that existed when the
        // request was sent.
        val listener = requireActivity() as Listener
        // The application context lets the toast be shown even if the fragment has gone by then.
        val context = requireContext().applicationContext
        val call = ApiClient.getInstance().create(AccountService::class.java).login(data)
        ApiCaller().enqueue(call, object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // The session is saved before the listener is called, so whatever it opens
                    // already finds the stored account.
                    AccountStore().save(Account.Credentials(body.email, body.token), body.nickname)
                    listener.onEnrollmentOrFinish()
                } else {
                    // A non-2xx answer or an empty body takes the failure path with no throwable;
                    // that is why t is nullable.
                    onFailure(call, null)
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable?) {
                Toast.makeText(context, "No se pudo iniciar sesión", Toast.LENGTH_SHORT).show()
                listener.onLogin()
            }
        })
    }
}
