/*
 * Builds the push-token call on the shared ApiClient and runs it in the background; the result
 * goes to the caller's Callback.
 */
package api

import cb.ApiClient
import com.calsara.wiu.RedApplication
import identity.UserIdentity
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.Body
import retrofit2.http.POST

/** Registers the phone's push token with the server. */
class NotificationTokenClient {

    interface Service {
        @POST("notifications/token")
        fun register(@Body body: Map<String, String>): Call<ResponseBody>
    }

    fun registerToken(token: String, callback: Callback<ResponseBody>) {
        // The body holds the token and the phone id UserIdentity gives for the app context.
        ApiClient.getInstance().create(Service::class.java)
            .register(mapOf("token" to token, "phone_id" to UserIdentity.getPhoneId(RedApplication.getAppContext())))
            .enqueue(callback)
    }
}
