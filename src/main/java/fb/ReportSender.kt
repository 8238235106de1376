/*
 * Builds and sends a vote on a report group. request() returns a ReportRequest, and confirm() or
 * deny() sets the vote before send() posts it. The callback hears onStart before the call, and
 * then onCooldown or onSuccess depending on the response.
 */
package fb

import ab.Bus
import ab.EventGroup
import android.util.Log
import cb.ApiCaller
import cb.ApiClient
import identity.UserIdentity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Sends the user's vote on a report group: a confirmation or a denial. */
class ReportSender {

    /** Builds the request; nothing is sent before ReportRequest.send(). */
    fun request(event: EventGroup, bus: Bus?, callback: ReportCallback<ReportResponse>) = ReportRequest(event, callback)

    class ReportRequest(private val event: EventGroup, private val callback: ReportCallback<ReportResponse>) {
        // The default is true, so send() without confirm() or deny() counts as a confirmation; the
        // last of these calls wins.
        private var positive = true

        fun confirm() {
            positive = true
        }

        fun deny() {
            positive = false
        }

        /** 429 means the user voted on this group a short while ago. */
        fun send() {
            // This runs on the caller's thread before the network call is queued.
            callback.onStart()
            val call = ApiClient.getInstance().create(StopApi::class.java).vote(event.id, Vote(positive, UserIdentity.getUserId()))
            ApiCaller().enqueue(call, object : Callback<ReportResponse> {
                override fun onResponse(call: Call<ReportResponse>, response: Response<ReportResponse>) {
                    val body = response.body()
                    when {
                        // 429 is checked first because it has its own callback.
                        response.code() == 429 -> callback.onCooldown(event.id)
                        response.isSuccessful && body != null -> callback.onSuccess(body)
                        else -> Log.w(TAG, "Vote on ${event.id}: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<ReportResponse>, t: Throwable) {
                    // A failure is only logged as well, with no further callback.
                    Log.w(TAG, "Vote on ${event.id} failed", t)
                }
            })
        }
    }

    interface ReportCallback<T> {
        fun onStart()
        fun onCooldown(reportId: String)
        fun onSuccess(response: T)
    }

    /**
     * Defaults to an empty list and an empty message.
     */
    class ReportResponse(val reports: ArrayList<EventGroup> = ArrayList(), val message: String = "")

    class Vote(val positive: Boolean, val userId: String?)

    companion object {
        private const val TAG = "ReportSender"
    }
}
