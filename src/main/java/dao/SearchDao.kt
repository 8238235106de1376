/*
 * Provides local lookups and search for stops, services and campaigns, plus a recent-search list.
 * The saveRecent helpers stamp the current time, and getRecentSearches reads the newest ten
 * entries and resolves each one back to its item.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import c8.BusService
import k9.Stop
import places.Campaign
import suggestions.SearchItem

/** The search's local lookups and its recent searches. */
@Dao
abstract class SearchDao {

    /**
     * The key is (kind, code), so saving an item again replaces its row and refreshes usedAt. Each
     * item appears at most once.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun saveRecent(entry: RecentSearch)

    /** A re-saved entry gets a new rowid, so entries saved in the same millisecond still sort newest first. */
    @Query("SELECT * FROM recent_search ORDER BY usedAt DESC, rowid DESC LIMIT 10")
    abstract fun recentEntries(): List<RecentSearch>

    /**
     * Each of these single-item lookups returns null when there is no matching row.
     */
    @Query("SELECT * FROM stop WHERE code = :code")
    abstract fun stop(code: String): Stop?

    @Query("SELECT * FROM bus_service WHERE code = :code")
    abstract fun service(code: String): BusService?

    @Query("SELECT * FROM campaign WHERE id = :id")
    abstract fun campaign(id: String): Campaign?

    @Query("SELECT * FROM stop WHERE code LIKE :query || '%' OR name LIKE '%' || :query || '%' ORDER BY code LIMIT 20")
    abstract fun searchStops(query: String): List<Stop>

    /**
     * Services match by code prefix only, with no order or limit.
     */
    @Query("SELECT * FROM bus_service WHERE code LIKE :query || '%'")
    abstract fun searchServices(query: String): List<BusService>

    /**
     * Campaigns match by name substring, with no limit.
     */
    @Query("SELECT * FROM campaign WHERE name LIKE '%' || :query || '%'")
    abstract fun searchCampaigns(query: String): List<Campaign>

    /**
     * Campaigns whose key already exists are overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertCampaigns(campaigns: List<Campaign>)

    /**
     * For example, a stop with code 10 becomes the entry ("stop", "10", now).
     */
    fun saveRecentStop(stop: Stop) = saveRecent(RecentSearch("stop", stop.code, System.currentTimeMillis()))

    fun saveRecentService(service: BusService) = saveRecent(RecentSearch("service", service.code, System.currentTimeMillis()))

    fun saveRecentCampaign(campaign: Campaign) = saveRecent(RecentSearch("campaign", campaign.id, System.currentTimeMillis()))

    /** The recent searches, newest first; entries whose item is gone are skipped. */
    fun getRecentSearches(): ArrayList<SearchItem> = recentEntries().mapNotNullTo(ArrayList()) { entry ->
        when (entry.kind) {
            "stop" -> stop(entry.code)?.let { SearchItem.of(it) }
            "service" -> service(entry.code)?.let { SearchItem.of(it) }
            else -> campaign(entry.code)?.let { SearchItem.of(it) }
        }
    }
}
