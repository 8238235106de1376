/*
 * Polls one stop's info on a background schedule and publishes each answer. start begins polling
 * every 30 seconds, with the first tick after 30 seconds. setStop switches the stop and fetches at
 * once. The shared stop field is read by every tick.
 */
package requests

import ab.StopInfo
import cb.ApiCaller
import cb.ApiClient
import fb.StopApi
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import k9.Stop
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.TimeUnit

/** Fetches the info of one stop every 30 seconds, and at once when the stop changes. */
class PeriodicRequester private constructor() {

    class Update(val stop: Stop, val stopInfo: StopInfo?)

    /**
     * Replays the latest update to each new subscriber, so periodic can start with the last known
     * answer.
     */
    private val updates = BehaviorSubject.create<Update>()
    private var loop: Disposable? = null
    @Volatile
    private var stop: Stop? = null

    @Synchronized
    fun start() {
        // Guarded and synchronized, so repeated start calls keep a single interval.
        if (loop == null) {
            loop = Observable.interval(30, 30, TimeUnit.SECONDS, Schedulers.io()).subscribe { fetch() }
        }
    }

    fun setStop(stop: Stop) {
        this.stop = stop
        fetch()
    }

    /** The updates of the current stop, the latest one first. */
    fun periodic(): Observable<Update> = updates.filter { it.stop.code == stop?.code }

    private fun fetch() {
        // Copied before the call, so the Update names the stop that was asked for, even if setStop
        // changes it meanwhile.
        val stop = stop ?: return
        ApiCaller().enqueue(ApiClient.getInstance().create(StopApi::class.java).stopInfo(stop.code), object : Callback<StopInfo> {
            override fun onResponse(call: Call<StopInfo>, response: Response<StopInfo>) {
                updates.onNext(Update(stop, response.body()))
            }

            // Failures publish nothing; the next tick, or a later setStop, tries again.
            override fun onFailure(call: Call<StopInfo>, t: Throwable) {}
        })
    }

    companion object {
        val instance = PeriodicRequester()
    }
}
