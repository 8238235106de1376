/*
 * Splash step that opens the database on the io scheduler, since getting writableDatabase runs
 * creation or migration. It then calls complete on the main thread.
 */
package cc

import android.app.Activity
import com.calsara.wiu.database.room.AppDatabase
import com.calsara.wiu.splashScreen.SplashTask
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Opens the app's database (running its migrations) before the seed is loaded. */
class FirstStartupTask(activity: Activity, listener: SplashTask.Listener) : SplashTask(activity, listener) {
    override fun run() {
        // The returned database is discarded; only the act of opening it matters.
        Completable.fromAction { AppDatabase.getDatabase(activity).openHelper.writableDatabase }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { complete() }
    }
}
