/*
 * An AsyncTask that runs the three DAO queries in the background and passes the single combined
 * list to the listener on the main thread.
 */
package suggestions

import android.content.Context
import android.os.AsyncTask
import com.calsara.wiu.database.room.AppDatabase

/** Looks the text up in the local database off the main thread: services, then stops, then campaigns. */
class SearchTask(
    private val query: String,
    context: Context,
    private val listener: SearchResultsListener
) : AsyncTask<Void, Void, List<SearchItem>>() {

    /**
     * Runs on a worker thread. The three results are concatenated with plus, so an empty query
     * result simply adds nothing.
     */
    override fun doInBackground(vararg params: Void?): List<SearchItem> {
        val dao = AppDatabase.getSearchDao()
        return dao.searchServices(query).map { SearchItem.of(it) } +
            dao.searchStops(query).map { SearchItem.of(it) } +
            dao.searchCampaigns(query).map { SearchItem.of(it) }
    }

    /**
     * AsyncTask runs this on the main thread, so the listener may update views directly.
     */
    override fun onPostExecute(result: List<SearchItem>) {
        listener.onResultsReady(result)
    }
}
