/*
 * Checks that calls made through ApiCaller report failures to Crashlytics while still passing
 * every response to the callback on the main thread. A stub route answers HTTP 500, a JSON body
 * whose status is 404, or one whose status is 20. Each call is expected to add zero or one
 * exception to the recorded list.
 */
package com.calsara.wiu.network

import android.os.Looper
import cb.ApiCaller
import cb.ApiClient
import com.calsara.wiu.stubs.StubServer
import com.calsara.wiu.testing.ServerRule
import com.calsara.wiu.testing.Settle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

@RunWith(RobolectricTestRunner::class)
class ConnectionErrorInterceptorTest {
    @get:Rule
    val rule = ServerRule()

    interface Probe {
        @GET("probe/{answer}")
        fun probe(@Path("answer") answer: String): Call<ResponseBody>
    }

    /**
     * Enqueues the probe, waits until the callback stores a response, and asserts the callback ran
     * on the main looper. A transport failure is rethrown so it fails the test.
     */
    private fun call(answer: String): Response<ResponseBody> {
        var result: Response<ResponseBody>? = null
        var onMain = false
        ApiCaller().enqueue(ApiClient.getInstance().create(Probe::class.java).probe(answer), object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                onMain = Looper.myLooper() == Looper.getMainLooper()
                result = response
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) = throw t
        })
        assertTrue(Settle.until { result != null })
        assertTrue(onMain)
        return result!!
    }

    @Test
    fun reportsErrorAnswersAndBadStatusesAndPassesResponsesOn() {
        // Returning a Reply sets the HTTP code; returning a string sends that string as the body.
        rule.server.on("GET", "/v1/probe/{answer}") { request ->
            when (request.params["answer"]) {
                "fail" -> StubServer.Reply(500, "{}")
                "bad" -> "{\"status\": 404}"
                else -> "{\"status\": 20}"
            }
        }

        assertEquals(500, call("fail").code())
        val reported = FirebaseCrashlytics.getInstance().exceptions
        // The message is the code, "on", and the full request URL.
        assertEquals("500 on ${rule.server.baseUrl()}v1/probe/fail", reported.single().message)

        // A status of 404 in the body is reported as a ServerStatusException, yet the body still
        // reaches the caller unread.
        assertEquals("{\"status\": 404}", call("bad").body()!!.string())
        assertTrue(reported.last() is ConnectionErrorInterceptor.ServerStatusException)

        call("ok")
        // Status 20 adds no report, so the list holds only the two from before.
        assertEquals(2, reported.size)
    }
}
