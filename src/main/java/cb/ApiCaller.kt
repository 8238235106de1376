/*
 * Logs each request's URL, then enqueues the call asynchronously. The callback gets Retrofit's
 * usual success or failure.
 */
package cb

import logging.Logger
import retrofit2.Call
import retrofit2.Callback

/** Sends a call, leaving its URL in the log. */
class ApiCaller {
    fun <T> enqueue(call: Call<T>, callback: Callback<T>) {
        Logger.log("Request " + call.request().url)
        call.enqueue(callback)
    }
}
