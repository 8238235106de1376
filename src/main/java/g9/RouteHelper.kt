/*
 * Loads a service's schedule routes lazily.
 */
package g9

import android.content.Context
import com.calsara.wiu.database.room.AppDatabase
import io.reactivex.Single
import k9.Route

class RouteHelper(context: Context) {

    private val scheduleDao = AppDatabase.getDatabase(context).scheduleDao

    /** One route of the service in that direction per day type, in the order L, S, D. */
    fun getSchedule(service: String, direction: String): Single<List<Route>> = Single.fromCallable {
        // Only the first route of each day type is kept, in the DAO's order.
        scheduleDao.getRoutesInDirection(service, direction).distinctBy { it.dayType }
    }
}
